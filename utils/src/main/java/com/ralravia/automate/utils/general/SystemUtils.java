/*
 * Static helpers for reading the OS name, the ProgramFiles environment variable and typed system
 * properties with defaults.
 */
package com.ralravia.automate.utils.general;

import java.nio.file.Paths;

public class SystemUtils {

    public static boolean getOsWindows() {
        // Matches case-sensitively anywhere in os.name.
        return System.getProperty("os.name").contains("Windows");
    }

    public static String getProgramFilesDir() {
        return System.getenv("ProgramFiles");
    }

    /**
     * Joins paths under the ProgramFiles directory; if that variable is unset, Paths.get receives
     * null and throws a NullPointerException.
     */
    public static String getProgramFilesDir(String... paths) {
        return Paths.get(getProgramFilesDir(), paths).toAbsolutePath().toString();
    }

    public static Integer getIntegerProperty(String key, Integer defaultValue) {
        return (Integer) getSystemProperty(key, defaultValue, Integer.class);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return (String) getSystemProperty(key, defaultValue, String.class);
    }

    /**
     * Only Integer and String are converted; an unset key or any other class returns the default.
     * An Integer property that is not a number, such as "abc", throws NumberFormatException.
     */
    public static Object getSystemProperty(String key, Object defaultValue, Class<?> clazz) {
        String property = System.getProperty(key);
        if (property != null) {
            if (Integer.class.equals(clazz)) return Integer.parseInt(property);
            else if (String.class.equals(clazz)) return property;
        }
        return defaultValue;
    }
}
