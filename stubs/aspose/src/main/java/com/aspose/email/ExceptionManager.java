// Replacement for the e-mail library's exception settings. When errors are ignored, a part of a
// message that this replacement cannot read (a recipient, an attachment, the names of named
// properties) is left out and reported to the log handler instead of failing the whole load.
package com.aspose.email;

public final class ExceptionManager {
    private static volatile boolean ignoreAll;
    private static volatile IgnoreExceptionsLogHandler logHandler;

    private ExceptionManager() {
    }

    public static void setIgnoreAll(boolean ignore) {
        ignoreAll = ignore;
    }

    public static void setIgnoreExceptionsLogHandler(IgnoreExceptionsLogHandler handler) {
        logHandler = handler;
    }

    /** Reports an error of one part of a message, or throws it when errors are not ignored. */
    static void handle(String what, Exception error) {
        if (!ignoreAll) {
            throw new IllegalStateException(what + ": " + error.getMessage(), error);
        }
        IgnoreExceptionsLogHandler handler = logHandler;
        if (handler != null) {
            handler.invoke(what + ": " + error);
        }
    }
}
