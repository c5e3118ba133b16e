// Stand-in for the document engine's initialiser of the e-mail library (a host class not available here),
// kept with the replacement of the library whose classes it loads.
package com.ralravia.data.util.aspose;

/**
 * Initialises the e-mail library (message classes) once per process, before its first use: its classes are loaded and
 * initialised here, so a missing or broken library shows when licences are applied rather than in
 * the middle of an operation. Later calls return at once.
 */
public final class AsposeEmail {
    private static final String[] CLASSES = {"com.aspose.email.MapiMessage", "com.aspose.email.MailMessage"};

    private static boolean initialised;

    private AsposeEmail() {
    }

    public static synchronized void ensureInitialised() throws ClassNotFoundException {
        if (initialised) {
            return;
        }
        for (String className : CLASSES) {
            Class.forName(className, true, AsposeEmail.class.getClassLoader());
        }
        initialised = true;
    }
}
