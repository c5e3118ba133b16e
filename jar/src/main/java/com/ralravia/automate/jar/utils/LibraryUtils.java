/*
 * Scans a folder for .jar files and, unless in what-if mode, hands each one to JarLoader to add it
 * to the running class path. While scanning Nuix jars, it also reads engine and workstation
 * versions from their file names. The static getNuixEngineVersion builds a what-if, silent
 * instance over an install's lib folder, so jars are only detected and never loaded, then demands
 * exactly one engine version. The four-argument constructor records versions and skips an excluded
 * jar name. The three-argument constructor only loads jars, and results are read through the
 * getters after construction.
 */
package com.ralravia.automate.jar.utils;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

public class LibraryUtils {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryUtils.class);
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/***
	 * Gets the Nuix Engine version from a folder location
	 *
	 *
	 * @param location Root of Nuix installation
	 * @return Version
	 */
	public static Version getNuixEngineVersion(String location) throws IOException {
		// whatIf is true, so the scan only parses names and logs at debug, which silent
		// suppresses; no jar reaches the class path.
		LibraryUtils libraryUtils = new LibraryUtils(location + "/lib", "", true, true);
		Set<String> nuixVersions = libraryUtils.getNuixEngineVersions();

		// The set is a TreeSet, so several jars with the same version count once; a size above one
		// means distinct versions.
		if (nuixVersions.size() > 1) {
			throw new IOException(iu.getFormattedString("Engine.Error.DetectedMultipleNuixVersions", String.join(", ", nuixVersions), location));
		}

		if (nuixVersions.size() == 0) {
			throw new IOException(iu.getFormattedString("Engine.Error.MissingNuixEngineBinaries", location));
		}

		return new Version(nuixVersions.iterator().next());
	}

	private String baseFolder;
	/**
	 * Sorted and de-duplicated; only the four-argument constructor creates it, so it stays null
	 * for the other constructors.
	 */
	private Set<String> nuixEngineVersions;
	private String nuixWorkstationVersion;
	private boolean whatIf;
	private boolean silent;
	
	public LibraryUtils(String baseFolder, String excludeJar, boolean whatIf, boolean silent) throws IOException {
		this.baseFolder = baseFolder;
		this.nuixEngineVersions = new TreeSet<>();
		this.whatIf = whatIf;
		this.silent = silent;
		this.addNuixFolderToClassPath(baseFolder, excludeJar);
	}
	
	/**
	 * Leaves nuixEngineVersions null, so getNuixEngineVersions returns null for instances built
	 * here.
	 */
	public LibraryUtils(String baseFolder, boolean whatIf, boolean silent) throws IOException {
		this.baseFolder = baseFolder;
		this.whatIf = whatIf;
		this.silent = silent;
		this.addFolderToClassPath(baseFolder);
	}
	
	public LibraryUtils() throws IOException {
		
	}
	
	public void addJarToClasspath(File jarFile) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
    	// In what-if mode the jar is only reported, never loaded.
    	if (!this.whatIf) {
    		if (!this.silent) {
    			LOGGER.info("Adding file " + jarFile.getName() + " to classpath");
    		}
			JarLoader.addToClassPath(jarFile);
    	} else {
    		if (!this.silent) {
    			LOGGER.debug("Detected file " + jarFile.getName());
    		}
    	}
	}
	/***
	 * Adds JAR libraries to the current class path
	 *
	 * @param baseFolder Folder location
	 */
	private void addNuixFolderToClassPath(String baseFolder, String excludeJar) throws IOException {
		if (!this.silent) {
			LOGGER.info("Searching for .jar files in " + baseFolder);
		}

		Path nuixEngineFolderPath = Paths.get(baseFolder);
		// This check sits outside the try, so a missing folder reaches the caller as an
		// IOException, while later failures are only logged.
		if(!Files.exists(nuixEngineFolderPath)) {
			throw new IOException("Path " + nuixEngineFolderPath.toAbsolutePath().toString() + " does not exist");
		}

		try {
			File nuixEngineLib = new File(baseFolder);

			// listFiles gives null when the path is not a directory; the resulting
			// NullPointerException is caught and logged below.
			for(File jarFile : nuixEngineLib.listFiles()) {
				if (!jarFile.isDirectory() && jarFile.getName().toLowerCase().endsWith(".jar")) {
					if (jarFile.getName().equals(excludeJar)) {
						if (!this.silent) {
							LOGGER.info("Skipping " + jarFile.getName());
						}
						continue;
					}

					try {
						if (jarFile.getName().startsWith("nuix-engine-api-")) {
							// For nuix-engine-api-1.2.3.jar the split yields [nuix, engine, api,
							// 1.2.3.jar], and element 3 becomes 1.2.3; a version containing a dash
							// would be cut at the dash.
							String[] nameSplit = jarFile.getName().split("-");
							String nuixEngineVersion = nameSplit[3].replace(".jar", "").trim();
							this.nuixEngineVersions.add(nuixEngineVersion);
							// Logged even when silent is set.
							LOGGER.info("Found Engine version: " + nuixEngineVersion);
						}

						// The api jar shares the prefix and is excluded; for
						// nuix-investigator-1.2.3.jar element 2 gives 1.2.3.
						if (jarFile.getName().startsWith("nuix-investigator-") && !jarFile.getName().startsWith("nuix-investigator-api-")) {
							String[] nameSplit = jarFile.getName().split("-");
							this.nuixWorkstationVersion = nameSplit[2].replace(".jar", "").trim();
							LOGGER.info("Found Nuix Workstation version: " + this.nuixWorkstationVersion);
						}

						this.addJarToClasspath(jarFile);
					} catch (NoSuchMethodException | MalformedURLException | IllegalAccessException | InvocationTargetException e) {
						LOGGER.error("Cannot add " + jarFile.getName() + " to classpath.", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot process files in " + baseFolder, e);
		}
	}
	
	/***
	 * Adds JAR libraries to the current class path
	 * 
	 * @param baseFolder Folder location
	 */
	private void addFolderToClassPath(String baseFolder) throws IOException {
		if (!this.silent) {
			LOGGER.info("Searching for .jar files in " + baseFolder);
		}
		Path folderPath = Paths.get(baseFolder);
		if(!Files.exists(folderPath)) {
			throw new IOException("Path " + folderPath.toAbsolutePath().toString() + " does not exist");
		}
		try {
			File libFolder = new File(baseFolder);
			
			for(File jarFile: libFolder.listFiles()) {
				if (!jarFile.isDirectory() && jarFile.getName().toLowerCase().endsWith(".jar")) {
					try {
						this.addJarToClasspath(jarFile);
					} catch (NoSuchMethodException | MalformedURLException | IllegalAccessException | InvocationTargetException e) {
						LOGGER.error("Cannot add " + jarFile.getName() + " to classpath.", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot process files in " + baseFolder, e);
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getNuixEngineVersions() {
		return nuixEngineVersions;
	}

	public String getNuixWorkstationVersion() {
		return nuixWorkstationVersion;
	}

	public void setNuixWorkstationVersion(String nuixWorkstationVersion) {
		this.nuixWorkstationVersion = nuixWorkstationVersion;
	}
}
