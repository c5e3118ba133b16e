package com.ralravia.automate.utils.general;

import java.io.File;
import java.net.URISyntaxException;

public class CommandLineUtils {

	/**
	 * The file that discards what is written to it, for a process output nobody reads.
	 */
	public static final File NULL_FILE = new File(SystemUtils.getOsWindows() ? "NUL" : "/dev/null");

	/**
	 * The jar (or classes folder) this program was started from; the program's other jars sit next to it.
	 */
	public static File getJarFile() {
		try {
			// A location URL that is not a valid URI, for example one with unescaped spaces, fails
			// here.
			return new File(CommandLineUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Cannot locate the program jar", e);
		}
	}
}
