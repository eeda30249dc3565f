/*
 * Prints lifecycle banners to standard output: the container calls installed after construction,
 * which reports three system properties, and uninstalled before destruction. Every line goes
 * through log, which prefixes the current time and a fixed tag.
 */
package com.gallerel.repository.sample.jbi;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class SampleBean {

    private static final String LOG_NAME = "FUSE Depot demo [JBI Service Unit]";

    private static final String LOG_SEPARATOR = " - ";

    private static final DateFormat DATE_FORMAT = DateFormat.getTimeInstance();

    @PostConstruct
    public void installed() {
        log("");
        log(">>> Installed >>>");
        log("");

        printProperty("prop1");
        printProperty("prop2");
        printProperty("prop3");

        log("");
    }

    @PreDestroy
    public void uninstalled() {
        log("");
        log(">>> Uninstalled >>>");
        log("");
    }

    private void printProperty(String prop) {
        String result = System.getProperty(prop);
        // getProperty returns null only when the property is absent, so an empty value still
        // counts as set.
        if (result == null) {
            log("Property name=\"{0}\" has not been set", prop);
        } else {
            log("Property name=\"{0}\" set to value \"{1}\"", prop, result);
        }
    }

    private void log(String message, Object... args) {
        StringBuffer sb = new StringBuffer();
        sb.append(DATE_FORMAT.format(new Date()));
        sb.append(LOG_SEPARATOR);
        sb.append(LOG_NAME);
        sb.append(LOG_SEPARATOR);

        // MessageFormat fills {0} and {1} from args; the empty-string calls produce lines holding
        // just the time and tag.
        sb.append(MessageFormat.format(message, args));
        System.out.println(sb.toString());
    }
}
