package com.ralravia.automate.jar.utils;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * Adds jars to the system class path while the program runs. Started as a Java agent
 * (-javaagent:jar-utils.jar) it keeps the instrumentation and appends through it; otherwise it can
 * only add to a system class loader that is a URLClassLoader.
 */
public class JarLoader {

	/**
	 * Volatile because the agent entry points may run on a different thread from the callers of
	 * addToClassPath.
	 */
	private static volatile Instrumentation instrumentation;

	public static void premain(String agentArgs, Instrumentation inst) {
		instrumentation = inst;
	}

	public static void agentmain(String agentArgs, Instrumentation inst) {
		instrumentation = inst;
	}

	public static void addToClassPath(File jarFile) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, MalformedURLException {
		if (instrumentation != null) {
			instrumentation.appendToSystemClassLoaderSearch(new JarFile(jarFile));
			return;
		}
		ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
		if (!(systemClassLoader instanceof URLClassLoader)) {
			// NoSuchMethodException is reused so that callers which already catch it, such as the
			// folder scans in LibraryUtils, log this case instead of stopping.
			throw new NoSuchMethodException("The system class loader takes no jars: start the program with -javaagent:jar-utils.jar");
		}
		// addURL is protected, so it is reached through reflection. On modular JVMs the system
		// loader is not a URLClassLoader, and the check above refuses it.
		Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		addUrl.setAccessible(true);
		addUrl.invoke(systemClassLoader, jarFile.toURI().toURL());
	}
}
