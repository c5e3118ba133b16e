// Part of the replacement for the e-mail library: receives the messages of parse errors that
// ExceptionManager is set to ignore.
package com.aspose.email;

@FunctionalInterface
public interface IgnoreExceptionsLogHandler {
    void invoke(String message);
}
