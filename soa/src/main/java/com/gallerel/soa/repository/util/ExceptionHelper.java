package com.gallerel.soa.repository.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * @return the stack trace of the throwable, as printed
     */
    public static String getStackTraceAsString(Throwable t) {
        // Causes are printed too, as printStackTrace includes them.
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
