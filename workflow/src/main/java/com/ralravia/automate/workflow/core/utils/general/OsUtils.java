package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Scanner;

/** Some helper methods related to the operating system. */
public class OsUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OsUtils.class);
    /**
     * Both values are cached after the first lookup, including the "Unknown" fallback, so later
     * calls never retry.
     */
    private static String sn = null;
    private static String name = null;

    /** Retrieves the name of the computer. */
    public static String getComputerName() {
        if (name != null) return name;
        Map<String, String> env = System.getenv();
        // Environment variables are checked first, since COMPUTERNAME is set on Windows and
        // HOSTNAME on many Unix shells, which avoids a network lookup.
        if (env.containsKey("COMPUTERNAME")) {
            name = env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            name = env.get("HOSTNAME");
        } else {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                name = "Unknown";
            }
        }
        return name;
    }

    /** Obtains the serial number of the computer. */
    public static final String getSerialNumber() {
        if (sn != null) return sn;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Relies on the Windows wmic tool; on other systems exec throws IOException and the
            // result falls back to "Unknown".
            Process process = runtime.exec(new String[] {"wmic", "bios", "get", "serialnumber"});
            try (InputStream is = process.getInputStream()) {
                Scanner sc = new Scanner(is);
                while (sc.hasNext()) {
                    String next = sc.next();
                    // Output is read as whitespace-separated tokens; the token after the
                    // "SerialNumber" header is the value.
                    if ("SerialNumber".equals(next)) {
                        sn = sc.next().trim();
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot get system SN", e);
        }

        // This also covers the case where the header never appears in the output.
        if (sn == null) {
            sn = "Unknown";
        }

        return sn;
    }

    /** Retrieves the name of the current user. */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Checks if the running operating system is a version of Windows.
     *
     * @return true if the operating system is Windows
     */
    public static boolean getOsWindows() {
        // Case-sensitive match on the os.name system property.
        return System.getProperty("os.name").contains("Windows");
    }
}
