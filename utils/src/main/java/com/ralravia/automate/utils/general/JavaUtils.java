package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import org.apache.commons.lang.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities are generally useful functions providing Java version related calculations.
 *
 */
public final class JavaUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JavaUtils.class);

    /**
     * The recommended Java version, compared against the Java version currently in use.
     */
    private static final int RECOMMENDED_JAVA_VERSION = 11;

    /**
     * Return the minidump/coredump disable string based on the version of Java
     *
     * @return Correct disable core/minidump string
     */
    @SuppressWarnings("unused")
    public static String getDisableCrashDumpString(int javaVersion){
        // Java 9 and above take the Coredump flag; 8 and below take the Minidump flag.
        if(javaVersion >= 9){ return "-XX:-CreateCoredumpOnCrash"; }
        else{ return "-XX:-CreateMinidumpOnCrash"; }
    }

    /**
     * Whether the current version of Java being used is below the recommended version.
     *
     * @return true if the current version of java is lower than RECOMMENDED_JAVA_VERSION,
     * false if not.
     */
    public static boolean isVersionBelowRecommended() {
        // Compares the major version only, e.g. 8 gives true and 11 or 17 gives false.
        return getVersion() < RECOMMENDED_JAVA_VERSION;
    }

    /**
     * Pulls the Java version (processing or following pre-Java 9 versioning standards)
     *
     * @return Major Java version
     */
    public static int getVersion() {
        String version = System.getProperty("java.version");
        return getVersionFromString(version);
    }

    /**
     * Reduces a version string to its major number: "1.8.0_292" gives 8 from the single digit
     * after "1.", "11.0.2" gives 11, and "17" gives 17. The text before the first dot must be all
     * digits, or parseInt throws NumberFormatException.
     */
    public static int getVersionFromString(String version) {
        if(version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if(dot != -1) { version = version.substring(0, dot); }
        }
        return Integer.parseInt(version);
    }

    /**
     * Returns the integer value of the given Java version of a specified Java installation
     *
     * @param javaExecutable The java executable (java.exe) to get the version from
     * @return Java version as an int
     */
    public static int getVersion(String javaExecutable) {
        // Matches the first three dotted numbers on a line, e.g. "1.8.0" from a line containing
        // "1.8.0_292", or a quoted major-only version such as "17" in 'version "17"'.
        Pattern pattern = Pattern.compile("(\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}|(?<=version \")\\d{1,5}(?=\"))");
        List<String> commands = new ArrayList<>();
        commands.add(javaExecutable);
        commands.add("-version");
        ProcessBuilder pb = new ProcessBuilder(commands);
        Process p = null;

        String output = null;
        Exception ex = null;
        try {
            p = pb.start();
            // The exit code is only logged; a non-zero code does not stop the parsing below.
            int errCode = p.waitFor();
            if(LOGGER.isDebugEnabled()) LOGGER.debug("Error getting java version: " + errCode);

            // "java -version" prints to the error stream, so that is the stream read.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // The first line containing a match decides the result; later lines are ignored.
            while ((output = stdInput.readLine()) != null) {
                LOGGER.info("java -version: " + output);
                Matcher matcher = pattern.matcher(output);
                if(matcher.find()) {
                    return getVersionFromString(matcher.group());
                }
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Unexpected error", e);
            ex = e;
        }

        // Reached when no line matched or starting or reading failed. After a full loop the output
        // is null, so the output text is added only when an exception cut reading short.
        String errorMessage = "Cannot get java version from " + javaExecutable;
        if(output != null) { errorMessage += " from output " + output; }
        if(ex != null) { errorMessage += ", " + ExceptionUtils.getMessage(ex); }

        // Every failure, including an interrupted wait, is reported as IllegalArgumentException.
        throw new IllegalArgumentException(errorMessage);
    }
}
