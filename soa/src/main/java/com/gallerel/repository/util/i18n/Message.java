package com.gallerel.repository.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A localized message: a key of a resource bundle and the arguments
 * of its pattern.
 */
public class Message {

    private final ResourceBundle bundle;
    private final String key;
    /**
     * The array is kept, not copied, so changes to it show in later toString calls.
     */
    private final Object[] arguments;

    public Message(ResourceBundle bundle, String key) {
        this(bundle, key, new Object[0]);
    }

    public Message(ResourceBundle bundle, String key, Object[] arguments) {
        this.bundle = bundle;
        this.key = key;
        this.arguments = arguments;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the formatted, localized text
     */
    @Override
    public String toString() {
        String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key becomes the pattern itself, so its braces and quotes are read as
            // MessageFormat syntax: key "a {0}" with argument 1 gives "a 1".
            pattern = key;
        }
        return MessageFormat.format(pattern, arguments);
    }
}
