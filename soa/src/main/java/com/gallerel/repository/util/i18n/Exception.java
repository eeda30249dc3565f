package com.gallerel.repository.util.i18n;

/**
 * A checked exception whose text is a localized {@link Message}.
 */
public class Exception extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    /**
     * null when the exception was built from a Throwable.
     */
    private final Message i18nMessage;

    public Exception(Message msg) {
        // The text is formatted once, here; later changes to the arguments do not show in
        // getMessage.
        super(msg.toString());
        i18nMessage = msg;
    }

    public Exception(Throwable t) {
        super(t);
        i18nMessage = null;
    }

    public Message getI18nMessage() {
        return i18nMessage;
    }
}
