package com.ralravia.automate.engine.nuix;

import com.ralravia.automate.engine.EngineConfiguration;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.NameResolver;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.nuix.Version;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.management.ObjectName;
import javax.xml.bind.DatatypeConverter;

import nuix.engine.AvailableLicence;
import nuix.engine.CredentialsCallback;
import nuix.engine.CredentialsCallbackInfo;
import nuix.engine.Engine;
import nuix.engine.GlobalContainer;
import nuix.engine.GlobalContainerFactory;
import nuix.engine.Licensor;

/**
 * A simple 'factory' for Nuix {@link Engine} objects.  Creates and keeps a list of processing engines that have been created.
 * Access is singleton.
 *
 */
public class EngineFactory implements Closeable {
	/**
	 * One logger is shared by every factory instance, and its messages carry the engine name given
	 * to each create method.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineFactory.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	/**
	 * A single container serves every engine this factory creates, so all engines are opened
	 * through it.
	 */
	private GlobalContainer container = GlobalContainerFactory.newContainer();
	private static EngineFactory instance = null;
	private EngineConfiguration configuration;
	private NameResolver nameResolver;
	private List<Engine> engines;
	
	/**
	 * Singleton access
	 * @param configuration to be used for callback behavior
	 * @return {@link EngineFactory}
	 */
	public static synchronized EngineFactory getInstance(EngineConfiguration configuration){
		// Only the first caller's configuration is used. Later calls get the existing instance and
		// their configuration argument is ignored.
		if(instance==null){
			instance = new EngineFactory(configuration);
		}
		return instance;
	}
	
	/**
	 * Default constructor
	 * @param configuration to be used for callback behavior
	 */
	public EngineFactory(EngineConfiguration configuration) {
		this.configuration = configuration;
		nameResolver = new NameResolver(configuration.getNameResolutionTimeout());
		// Engines are recorded as soon as they are created, before licensing, so close() also
		// reaches engines whose licence acquisition later failed.
		engines = new ArrayList<Engine>();
	}

	/**
	 * Creates an unlicensed {@link Engine}
	 * @param engineUserDataDirPaths list of paths to user data directories which the engine will utilize
	 * @param log4jConfigurationFile path to the log4j configuration file which will be used to configure NUIX logging
	 * @param nuixLibPath path to NUIX library
	 * @param nuixFlags NUIX flags to be applied to any newly created engines (k/v pairs stored in map)
	 * @return unlicensed engine
	 */
	public Engine createUnlicensedEngine(List<Path> engineUserDataDirPaths, String log4jConfigurationFile, String nuixLibPath, Map<String,String> nuixFlags){
		Engine engine = null;
		// These are JVM-wide system properties, so each call overwrites the values set by any
		// earlier engine creation.
		System.setProperty("nuix.libdir", nuixLibPath);
		System.setProperty("log4j.configuration",new File(log4jConfigurationFile).toURI().toString());
		
		// Flags are applied after the library and log4j properties, so a flag with the same key
		// replaces them.
		for(Entry<String, String> entry : nuixFlags.entrySet()) {
			System.setProperty(entry.getKey(), entry.getValue());
		}

		Map<Object,Object> engineConfiguration = new HashMap<>();
		engineConfiguration.put("userDataDirs", engineUserDataDirPaths);
		
		engine = container.newEngine(engineConfiguration);
		
		engines.add(engine);
		
		return engine;
	}
	
	/**
	 * Creates an {@link Engine} with a dongle/local licence.
	 * @param engineName or id or nick or something to give this engine for log output purposes
	 * @param nuixVersion version of NUIX that will be used with this engine
	 * @param filter optional filter to be used for matching an existing license to be acquired
	 * @param engineUserName nuix engine user name
	 * @param engineUserDataDirPaths list of paths to user data directories which the engine will utilize
	 * @param log4jConfigurationFile path to the log4j configuration file which will be used to configure NUIX logging
	 * @param nuixWorkers requested number of workers
	 * @param minWorkers minimum number of workers requested
	 * @param nuixLibPath path to NUIX library
	 * @param nuixFlags NUIX flags to be applied to any newly created engines (k/v pairs stored in map)
	 * @return Engine
	 * @throws IOException on failures like not finding the license source
	 * @throws NuixLicenseException when those problems that stop a license from being acquired perform
	 */
	public Engine createEngineWithDongleLicence(String engineName, Version nuixVersion, String filter, String engineUserName, List<Path> engineUserDataDirPaths, String log4jConfigurationFile, int nuixWorkers, int minWorkers, String nuixLibPath, Map<String,String> nuixFlags) throws IOException,NuixLicenseException {
		Engine engine = null;
		List<String> errorMessages = new ArrayList<String>();
		try{
			System.setProperty("nuix.libdir", nuixLibPath);
			System.setProperty("log4j.configuration",new File(log4jConfigurationFile).toURI().toString());
			
			Iterator<Entry<String, String>> it = nuixFlags.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<String,String> pair = (Map.Entry<String,String>)it.next();
	            System.setProperty(pair.getKey(), pair.getValue());
	        }

			Map<Object,Object> engineConfiguration = new HashMap<>();
			// The user name is quoted in ObjectName form, wrapped in double quotes with special
			// characters escaped.
			engineConfiguration.put("user",ObjectName.quote(engineUserName));
			engineConfiguration.put("userDataDirs", engineUserDataDirPaths);
			
			engine = container.newEngine(engineConfiguration);
			
			// The engine is kept even if no licence is found below, so close() can release it.
			engines.add(engine);

			Licensor licensor = engine.getLicensor();
			Map<Object,Object> licensorConfiguration = new HashMap<>();
			// The default source is the dongle. setLicenseSourceFromFlag may replace it.
			licensorConfiguration.put("sources", "dongle");
			
			// If we've got a flag set to specifically configure our license source, use it
			setLicenseSourceFromFlag(licensorConfiguration);
			
			LOGGER.info("Engine " + engineName + " scanning for licenses");
			Iterable<AvailableLicence> availableLicenses = null;
			availableLicenses = licensor.findAvailableLicences(licensorConfiguration);
			if(availableLicenses != null) {
				// The sorted order decides which licence is acquired, because the loop returns on
				// the first one that passes every check.
				List<AvailableLicence> sortedAvailableLicenses = sortLicensesByTypeAndWorkers(availableLicenses);
				
				// Scan through all the licenses we discovered and acquire the first one that seems fitting
				for(AvailableLicence availableLicense : sortedAvailableLicenses) {
					
					LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense);
					
					Map<Object,Object> licenseAcquisitionArgs = new HashMap<>();
					
					// Licences without worker data or with too few workers are skipped
					Integer availableWorkers = availableLicense.getWorkers();
					// On the dongle path a licence with no worker count is rejected. The cloud and
					// network paths accept it instead.
					if(availableWorkers == null || availableWorkers.intValue() < minWorkers) {
						LOGGER.info("Licence does not have sufficient workers, required " + minWorkers + ", available " + availableWorkers);
						continue;
					}
					
			        // If a filter was provided then require that filter matches on the string form, short name OR description
					if(filter != null && filter.length() > 0 && !((Object)availableLicense).toString().toLowerCase().contains(filter.toLowerCase()) && !availableLicense.getShortName().toLowerCase().contains(filter.toLowerCase()) && !availableLicense.getDescription().toLowerCase().contains(filter.toLowerCase())){
						LOGGER.info("Licence " + ((Object)availableLicense).toString() + " / " + availableLicense.getShortName() + " / " + availableLicense.getDescription() + " does not match filter " + filter);
						continue;
					}
					
					// No worker count is requested here. The acquisition arguments are always
					// empty on this path.
					availableLicense.acquire(licenseAcquisitionArgs);
					LOGGER.info("Engine " + engineName + " acquired license " + availableLicense);
					return engine;
				}
			}
			
			// Only the first collected message is used. Joining a single string returns it
			// unchanged.
			if(errorMessages.size() > 0) {
				throw new IOException(String.join(", ", errorMessages.get(0)));
			}else {
				throw new NuixLicenseException();
			}
		}catch(IOException e) {
			throw e;
		}catch(NuixLicenseException e) {
			throw e;
		}catch(Throwable t) {
			NuixLicenseException e = new NuixLicenseException(t);
			throw e;
		}
	}
	
	/**
	 * Creates an {@link Engine} with a cloud auth licence
	 * @param engineName or id or nick or something to give this engine for log output purposes
	 * @param filter optional filter to be used for matching an existing license to be acquired
	 * @param engineUserName nuix engine user name
	 * @param engineUserDataDirPaths list of paths to user data directories which the engine will utilize (no need for separate directories)
	 * @param log4jConfigurationFile path to the log4j configuration file which will be used to configure NUIX logging
	 * @param licenceUserName username of Nuix Licence Source
	 * @param licencePassword password of Nuix Licence Source
	 * @param nuixWorkers number of workers to request when licensing
	 * @param minWorkers minimum number of workers requested
	 * @param nuixLibPath path to NUIX library
	 * @param nuixFlags NUIX flags to be applied to any newly created engines (k/v pairs stored in map)
	 * @return Engine
	 * @throws IOException on failures like not finding the license source
	 * @throws NuixLicenseException when those problems that stop a license from being acquired happen
	 */
	public synchronized Engine createEngineWithCloudLicence(String engineName, String filter, String engineUserName, List<Path> engineUserDataDirPaths, String log4jConfigurationFile, String licenceUserName, String licencePassword, Integer nuixWorkers, Integer minWorkers, String nuixLibPath, Map<String,String> nuixFlags) throws IOException,NuixLicenseException {
		// Whether cached cloud credentials are wiped comes from the configuration on every public
		// call.
		return createEngineWithCloudLicence(engineName,filter,engineUserName,engineUserDataDirPaths,log4jConfigurationFile,licenceUserName,licencePassword,nuixWorkers,minWorkers,nuixLibPath,nuixFlags,configuration.shouldDeleteCachedClsCredentials());
	}
	
	private void setLicenseSourceFromFlag(Map<Object, Object> licensorConfiguration) {
		// Flags are set as system properties before this runs, so a nuix.licence.handlers entry in
		// nuixFlags overrides the source chosen by the caller.
		String licenseHandlers = System.getProperty("nuix.licence.handlers");
		if(licenseHandlers != null) {
			LOGGER.info("Setting Engine nuix.licence.handlers: " + licenseHandlers);
			licensorConfiguration.put("sources", licenseHandlers);
		}
	}
	
	/**
	 * The input is copied into a new list, so sorting never touches the iterable from the
	 * licensor.
	 */
	private List<AvailableLicence> sortLicensesByTypeAndWorkers(Iterable<AvailableLicence> availableLicenses){
		List<AvailableLicence> sortedAvailableLicenses = new ArrayList<AvailableLicence>();
		for(AvailableLicence availableLicense : availableLicenses) {
			sortedAvailableLicenses.add(availableLicense);
		}
		
		// Sort the discovered licenses based on type and worker count
		sortedAvailableLicenses.sort(new Comparator<AvailableLicence>() {
			@Override
			public int compare(AvailableLicence l1, AvailableLicence l2) {
				// Example scores: a workstation licence with 4 workers gets 10000 + 1000 = 11000.
				// A non-workstation licence with 2000 workers gets 2000, and one with no worker
				// count gets 0. A non-workstation licence needs more than 11000 workers to outrank
				// that workstation licence.
				int s1 = 0;
				
				// If this is a workstation licence, increase score
				if(l1.getShortName().contains("workstation")) {
					s1 += 10000;
				}
				
				if(l1.getWorkers() != null) {
					// Worker counts below 1000 are raised to 1000
					s1 += Math.max(1000, l1.getWorkers().intValue());
				}
				
				int s2 = 0;
				
				// If this is a workstation licence, increase score
				if(l2.getShortName().contains("workstation")) {
					s2 += 10000;
				}
				
				if(l2.getWorkers() != null) {
					// Worker counts below 1000 are raised to 1000
					s2 += Math.max(1000, l2.getWorkers().intValue());
				}
				
				// Negated so that higher scores sort first
				return -Integer.compare(s1,s2);
			}
		});
		
		return sortedAvailableLicenses;
	}
	
	private Engine createEngineWithCloudLicence(String engineName, String filter, String engineUserName, List<Path> engineUserDataDirPaths, String log4jConfigurationFile, String licenceUserName, String licencePassword, Integer nuixWorkers, Integer minWorkers, String nuixLibPath, Map<String,String> nuixFlags, boolean deleteCachedClsCredentials) throws IOException,NuixLicenseException {
		Engine engine = null;
		List<String> errorMessages = new ArrayList<String>();

		// Cookies and secret stores are cleared once. The recursive call passes false, so it
		// cannot loop.
		if(deleteCachedClsCredentials) {
			clearCookies();
			deleteSecretStore();
			// Retry without clearing the cached credentials again
			return createEngineWithCloudLicence(engineName,filter,engineUserName,engineUserDataDirPaths,log4jConfigurationFile,licenceUserName,licencePassword,nuixWorkers,minWorkers,nuixLibPath,nuixFlags,false);
		}

		try{
			System.setProperty("nuix.libdir", nuixLibPath);
			System.setProperty("log4j.configuration",new File(log4jConfigurationFile).toURI().toString());
			
			Iterator<Entry<String, String>> it = nuixFlags.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<String,String> pair = (Map.Entry<String,String>)it.next();
	            System.setProperty(pair.getKey(), pair.getValue());
	        }

			Map<Object,Object> engineConfiguration = new HashMap<>();
			engineConfiguration.put("user",ObjectName.quote(engineUserName));
			engineConfiguration.put("userDataDirs", engineUserDataDirPaths);
			engine = container.newEngine(engineConfiguration);
			
			engines.add(engine);
			
			// On the cloud path credentials are given to any server that asks, with no address
			// check. The network path adds that check.
			engine.whenAskedForCredentials(new CredentialsCallback() {
				@Override
				public void execute(CredentialsCallbackInfo credentialsCallbackInfo) {
					LOGGER.info("Engine " + engineName + " NMS " + credentialsCallbackInfo.getAddress().toString() + " asked for credentials");
					
					credentialsCallbackInfo.setUsername(licenceUserName);
					credentialsCallbackInfo.setPassword(licencePassword);
				}
			});

			// Every certificate trust prompt is refused on the cloud path. The recorded message
			// becomes the IOException thrown if no licence is acquired.
			engine.whenAskedForCertificateTrust(certificateTrustCallbackInfo -> {
				errorMessages.add(iu.getString("EngineFactory.NmsCertificateNotTrusted"));
				certificateTrustCallbackInfo.setTrusted(false);
			});
			
			Licensor licensor = engine.getLicensor();
			Map<Object,Object> licensorConfiguration = new HashMap<>();
			licensorConfiguration.put("sources", "cloud-server");
			
			// If we've got a flag set to specifically configure our license source, use it
			setLicenseSourceFromFlag(licensorConfiguration);
			
			LOGGER.info("Engine " + engineName + " scanning for licenses");
			Iterable<AvailableLicence> availableLicenses = null;
			String lastWarning = null;
			availableLicenses = licensor.findAvailableLicences(licensorConfiguration);
			if(availableLicenses != null) {
				List<AvailableLicence> sortedAvailableLicenses = sortLicensesByTypeAndWorkers(availableLicenses);
				
				// Scan through all the licenses we discovered and acquire the first one that seems fitting
				for(AvailableLicence availableLicense : sortedAvailableLicenses) {
					
					LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense);
					
					Map<Object,Object> licenseAcquisitionArgs = new HashMap<>();
					Integer availableWorkers = availableLicense.getWorkers();
					
					// If a filter was provided then require that filter matches on the short name OR description
					if(filter != null && filter.length() > 0 && !availableLicense.getShortName().toLowerCase().contains(filter.toLowerCase()) && !availableLicense.getDescription().toLowerCase().contains(filter.toLowerCase())){
						// The filter warning is kept only if nothing was recorded before it. A
						// later worker shortfall overwrites it, so the last shortfall wins.
						if(lastWarning == null) { lastWarning = iu.getFormattedString("EngineFactory.LicenceDoesNotMatchFilter", filter); }
						LOGGER.info("Licence does not match filter " + filter);
						continue;
					}
					
					// A missing worker count is not treated as insufficient
					if(availableWorkers != null && availableWorkers.intValue() < minWorkers.intValue()) {
						lastWarning = iu.getFormattedString("EngineFactory.RequiredAvailableWorkers", minWorkers, availableWorkers);
						LOGGER.info("Licence does not have sufficient workers: required " + minWorkers + " / available " + availableWorkers);
						continue;
					}
					else if(availableLicense.canChooseWorkers() && availableWorkers != null) {
						// The request is capped at what the licence offers. For example, 8
						// available and 16 requested gives 8, while 8 available and 4 requested
						// gives 4.
						int requestWorkerCount = Math.min(availableWorkers.intValue(), nuixWorkers.intValue());
						LOGGER.info("Requesting workerCount: " + requestWorkerCount);
						licenseAcquisitionArgs.put("workerCount",requestWorkerCount);
					}
					
					availableLicense.acquire(licenseAcquisitionArgs);
					LOGGER.info("Engine " + engineName + " acquired license " + availableLicense);
					return engine;
				}
			}
			
			// A certificate refusal takes priority over filter and worker warnings when reporting
			// failure.
			if(errorMessages.size() > 0) {
				throw new IOException(String.join(", ", errorMessages.get(0)));
			}else {
				if(lastWarning != null) {
					throw new NuixLicenseException(lastWarning);
				}else {
					throw new NuixLicenseException();
				}
			}
		}catch(IOException e) {
			throw e;
		}catch(NuixLicenseException e) {
			throw e;
		}catch(Throwable t) {
			NuixLicenseException e = new NuixLicenseException(t);
			throw e;
		}
	}
	
	private void clearCookies() {
		// Cookie folders are touched only when a configuration exists and asks for it.
		// deleteSecretStore has no such switch.
		if(configuration != null && configuration.getDeleteCookiesWhenInitializingEngine()) {
			// The TreeSet drops duplicate paths, for example when two locations resolve to the
			// same folder.
			Set<Path> cookieFolders = new TreeSet<Path>();
			
			// System given location
			cookieFolders.add(Paths.get(System.getenv("APPDATA") + "\\Nuix\\Cookies2"));
			
			// All User location
			cookieFolders.add(Paths.get(System.getenv("PROGRAMDATA") + "\\Nuix\\Cookies2"));
			
			// This User location
			cookieFolders.add(Paths.get(System.getProperty("user.home") + "/.nuix/Cookies2"));
			
			for (Path cookieFolder : cookieFolders) {
				if (cookieFolder.toFile().exists()) {
					LOGGER.info("Deleting contents of " + cookieFolder.toFile().getAbsolutePath());
					File[] cookieFiles = cookieFolder.toFile().listFiles();
					if (cookieFiles != null) {
						for (File cookieFile : cookieFiles) {
							try {
								LOGGER.info("Deleting " + cookieFile.getAbsolutePath());
								cookieFile.delete();
							} catch (Throwable t) {
								LOGGER.error("Cannot delete file", t);
							}
						}
					}
				}
			}
		}
	}
	
	private void deleteSecretStore() {
		// Each of the three candidate store files is deleted only if it exists. A failure is
		// logged and the remaining paths are still tried.
		Set<Path> secretStores = new TreeSet<Path>();
		secretStores.add(Paths.get(System.getenv("APPDATA") + "\\Nuix\\SecretStore\\default_v2.jks"));
		secretStores.add(Paths.get(System.getenv("PROGRAMDATA") + "\\Nuix\\SecretStore\\default_v2.jks"));
		secretStores.add(Paths.get(System.getProperty("user.home") + "/.nuix/SecretStore/default_v2.jks"));
		
		for (Path secretStorePath: secretStores) {
			if (secretStorePath.toFile().exists()) {
				try {
					LOGGER.info("The SecretStore " + secretStorePath.toFile().getAbsolutePath() + " was deleted");
					secretStorePath.toFile().delete();
				} catch (Throwable t) {
					LOGGER.error("Cannot delete " + secretStorePath.toFile().getAbsolutePath(), t);
				}
			}	
		}	
	}
	
	/**
	 * Creates an {@link Engine} with a network licensing server
	 * @param engineName or id or nick or something to give this engine for log output purposes
	 * @param nuixVersion version of NUIX that will be used with this engine
	 * @param relayType type of relay used to reach the licence source
	 * @param filter optional filter to be used for matching an existing license to be acquired
	 * @param nuixLicenceServerName name of licence server hosting the license source
	 * @param nuixLicenceServerPort port licence server is listening on
	 * @param engineUserName nuix engine user name
	 * @param engineUserDataDirPaths list of paths to user data directories which the engine will utilize
	 * @param log4jConfigurationFile path to the log4j configuration file which will be used to configure NUIX logging
	 * @param licenceUserName username of Nuix Licence Source
	 * @param licencePassword password of Nuix Licence Source
	 * @param nuixWorkers number of workers to request when licensing
	 * @param minWorkers minimum number of workers requested
	 * @param nuixLibPath path to NUIX library
	 * @param nuixFlags NUIX flags to be applied to any newly created engines (k/v pairs stored in map)
	 * @param sourceType type of license source
	 * @param whitelistedCertificates whitelisted certificates, represented as a {@link String} {@link Set}
	 * @return Engine
	 * @throws IOException on failures like not finding the license source
	 * @throws NuixLicenseException when those problems that stop a license from being acquired perform
	 */
	public synchronized Engine createEngineWithNetworkLicence(String engineName, Version nuixVersion, RelayType relayType, String filter, String nuixLicenceServerName, Integer nuixLicenceServerPort, String engineUserName, List<Path> engineUserDataDirPaths, String log4jConfigurationFile, String licenceUserName, String licencePassword, Integer nuixWorkers, Integer minWorkers, String nuixLibPath, Map<String,String> nuixFlags, SourceType sourceType, Set<String> whitelistedCertificates) throws IOException, NuixLicenseException {
		// Cookies are cleared on every network licence request, before any validation.
		clearCookies();
		
		Engine engine = null;
		List<String> errorMessages = new ArrayList<String>();
		try{
			// A missing or empty password fails before any system property is set or any engine is
			// created.
			if(licencePassword == null ||licencePassword.length() == 0){
				throw new IOException(iu.getString("EngineFactory.NuixLicenceSourcePasswordInvalid"));
			} else {
				// The server name may carry an alternative name after a forward slash
				String[] serverNameSplits = nuixLicenceServerName.split("/");
				
				// Only the part before the first "/" is used as the host. For "nms01/alias" with
				// port 27443 the value becomes "nms01:27443".
				System.setProperty("nuix.registry.servers", serverNameSplits[0] + ":" + nuixLicenceServerPort);
				
				System.setProperty("nuix.libdir", nuixLibPath);
				System.setProperty("log4j.configuration",new File(log4jConfigurationFile).toURI().toString());
				
				// This is the address we will accept "matching" authentication requests from
				InetSocketAddress nmsRequestedAddress = new InetSocketAddress(serverNameSplits[0],nuixLicenceServerPort);
				// The set of expected names holds the resolved names of the configured host, plus
				// the alias after the "/" if one is given. Both the credential check and the
				// licence source check compare against it.
				Set<String> nmsRequestedNames = nameResolver.resolveName(nmsRequestedAddress);
				if(serverNameSplits.length > 1) {
					nmsRequestedNames.add(serverNameSplits[1]); 
				}
				
				Iterator<Entry<String, String>> it = nuixFlags.entrySet().iterator();
		        while (it.hasNext()) {
		            Map.Entry<String,String> pair = (Map.Entry<String,String>)it.next();
		            System.setProperty(pair.getKey(), pair.getValue());
		        }

				Map<Object,Object> engineConfiguration = new HashMap<>();
				engineConfiguration.put("user",ObjectName.quote(engineUserName));
				engineConfiguration.put("userDataDirs", engineUserDataDirPaths);
				engine = container.newEngine(engineConfiguration);
				
				engines.add(engine);
				
				engine.whenAskedForCredentials(new CredentialsCallback() {
					@Override
					public void execute(CredentialsCallbackInfo credentialsCallbackInfo) {
						// Each credential request is resolved from the address that actually
						// asked, not from the configured name.
						Set<String> nmsObtainedNames = nameResolver.resolveName(credentialsCallbackInfo.getAddress());
						
						LOGGER.info("Engine " + engineName + " NMS " + String.join("/", nmsObtainedNames) + " asked for credentials, expected " + String.join("/", nmsRequestedNames));
						
						// Limit providing credentials to when the server name or IP matches what we were expecting
						if(nameResolver.namesNetworkEquivalent(nmsObtainedNames, nmsRequestedNames)) {
							LOGGER.info("Engine " + engineName + " NMS " + credentialsCallbackInfo.getAddress().toString() + " authenticating as " + licenceUserName);
							
							credentialsCallbackInfo.setUsername(licenceUserName);
							credentialsCallbackInfo.setPassword(licencePassword);
						}else {
							LOGGER.info("Engine " + engineName + " NMS mismatched server name/IP, skipping");
						}
					}
				});
				
				engine.whenAskedForCertificateTrust(certificateTrustCallbackInfo -> {
					String fingerprint = null;
					
					// Grab certificate and pull fingerprint to use in error
				    if(certificateTrustCallbackInfo.getCertificateChain().size() > 0) {
				    	// The fingerprint is taken from the last certificate in the chain.
				    	X509Certificate certificate = (X509Certificate) certificateTrustCallbackInfo.getCertificateChain().get(certificateTrustCallbackInfo.getCertificateChain().size() - 1);
				        try {
				        	// The SHA-256 digest is printed as lowercase hex, 64 characters long.
				        	// Whitelist entries must be in this form.
				        	fingerprint = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toLowerCase();
						} catch (NoSuchAlgorithmException e1) {
							LOGGER.error("Unexpected error", e1);
						} catch (CertificateEncodingException e1) {
							LOGGER.error("Unexpected error", e1);
						}
				    }

				    // Check whitelisted certificates for fingerprint
				    if(fingerprint != null && whitelistedCertificates != null) {
						for(String whitelistedCertificate : whitelistedCertificates) {
							// Whitelist entries are trimmed and compared case-insensitively, so "
							// AB12… " matches "ab12…".
							if(whitelistedCertificate.trim().equalsIgnoreCase(fingerprint.trim())) {
								certificateTrustCallbackInfo.setTrusted(true);
								return;
							}
						}
				    }
				    
				    // If we didn't dodge out of it above with a whitelist match, tell the user which certificate to consider whitelisting
				    if(fingerprint != null) {
						// The fingerprint goes into the message so the user can add it to the
						// whitelist.
						errorMessages.add(iu.getFormattedString("EngineFactory.NmsCertificateNotTrustedPleaseWhitelist", fingerprint));
				    }else {
						errorMessages.add(iu.getString("EngineFactory.NMSCertificateNotTrustedNullFingerprint"));
				    }
					// Any certificate not on the whitelist is refused. The first recorded message
					// becomes the IOException thrown if no licence is acquired.
					certificateTrustCallbackInfo.setTrusted(false);
				});

				boolean usingRelay = false;
				
				Licensor licensor = engine.getLicensor();
				Map<Object,Object> licensorConfiguration = new HashMap<>();
				// A null relay type is treated the same as NONE.
				if(relayType == null || RelayType.NONE.equals(relayType)) {
					licensorConfiguration.put("sources", "server");
				} else {
					// A relay type other than these two leaves "sources" unset unless the
					// nuix.licence.handlers flag supplies one.
					if(RelayType.RELAY_CLS_AUTH.equals(relayType)) {
						usingRelay = true;
						licensorConfiguration.put("sources", "local-relay-server-cls-users");
					} else if(RelayType.RELAY_NMS_AUTH.equals(relayType)) {
						usingRelay = true;
						licensorConfiguration.put("sources", "local-relay-server-local-users");
					}
				}
				
				// If we've got a flag set to specifically configure our license source, use it
				setLicenseSourceFromFlag(licensorConfiguration);
				
				LOGGER.info("Engine " + engineName + " scanning for licenses");
				Iterable<AvailableLicence> availableLicenses = null;
				String lastWarning = null;
				availableLicenses = licensor.findAvailableLicences(licensorConfiguration);
				if(availableLicenses != null) {
					List<AvailableLicence> sortedAvailableLicenses = sortLicensesByTypeAndWorkers(availableLicenses);
					
					// Scan through all the licenses we discovered and acquire the first one that seems fitting
					for(AvailableLicence availableLicense : sortedAvailableLicenses) {
						LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense + " from " + availableLicense.getSource().getLocation());
						
						// Check licence source for a 'match' of network specification
						String location;
						if(usingRelay) {
							location = availableLicense.getSource().getLocation();
							// remove protocol
							location = location.toLowerCase().replace("https://", "");
							// remove everything after the first forward slash if any
							location = location.split("/")[0];
						} else {
							location = availableLicense.getSource().getLocation();
						}
						// A location without a ":" or with a non-numeric port throws here, and the
						// catch below handles it.
						String[] locationSplits = location.split(":");
						InetSocketAddress obtainedAddress;
						try {
							obtainedAddress = new InetSocketAddress(locationSplits[0],Integer.parseInt(locationSplits[1]));
						}
						catch(Exception e) {
							// Fall back to the raw location with the default port
							LOGGER.warn("Cannot parse address " + availableLicense.getSource().getLocation(), e);
							// When parsing fails, the whole raw location is used as the host with
							// port 27443.
							obtainedAddress = new InetSocketAddress(availableLicense.getSource().getLocation(), 27443);
						}
						Set<String> nmsObtainedNames = nameResolver.resolveName(obtainedAddress);
						
						// Licences offered by a server other than the configured one are skipped,
						// even if they would otherwise fit.
						if(!nameResolver.namesNetworkEquivalent(nmsObtainedNames, nmsRequestedNames)) {
							LOGGER.info("Engine " + engineName + " license source invalid " + String.join("/", nmsObtainedNames) + ", expected " + String.join("/", nmsRequestedNames));
							continue;
						} else {
							LOGGER.info("Engine " + engineName + " license source OK " + String.join("/", nmsObtainedNames) + ", expected " + String.join("/", nmsRequestedNames));
						}
						
						Map<Object,Object> licenseAcquisitionArgs = new HashMap<>();
						Integer availableWorkers = availableLicense.getWorkers();
						
						// If a filter was provided then require that filter matches on the short name OR description
						if(filter != null && filter.length() > 0 && !availableLicense.getShortName().toLowerCase().contains(filter.toLowerCase()) && !availableLicense.getDescription().toLowerCase().contains(filter.toLowerCase())){
							if(lastWarning == null) { lastWarning = iu.getFormattedString("EngineFactory.LicenceDoesNotMatchFilter", filter); }
							LOGGER.info("Licence does not match filter " + filter);
							continue;
						}
						
						// A missing worker count is not treated as insufficient
						if(availableWorkers != null && availableWorkers.intValue() < minWorkers.intValue()) {
							lastWarning = iu.getFormattedString("EngineFactory.RequiredAvailableWorkers", minWorkers, availableWorkers);
							LOGGER.info("Engine " + engineName + " Licence does not have sufficient workers: required " + minWorkers + " / available " + availableWorkers);
							continue;
						}
						
						// A workerCount is sent only when the licence lets the caller choose, and
						// it never exceeds what the licence reports.
						if(availableLicense.canChooseWorkers() && availableWorkers != null) {
							int requestWorkerCount = Math.min(availableWorkers.intValue(), nuixWorkers.intValue());
							LOGGER.info("Requesting workerCount: " + requestWorkerCount);
							licenseAcquisitionArgs.put("workerCount",requestWorkerCount);
						}
						
						availableLicense.acquire(licenseAcquisitionArgs);
						LOGGER.info("Engine " + engineName + " acquired license " + availableLicense);
						return engine;
					}
				}

				// lastWarning may be null here, and is then logged as "null".
				LOGGER.warn("Could not acquire Nuix license. Last warning: " + lastWarning);
				if(errorMessages.size() > 0) {
					throw new IOException(String.join(", ", errorMessages.get(0)));
				}else {
					if(lastWarning != null) {
						throw new NuixLicenseException(lastWarning);
					}else {
						throw new NuixLicenseException();	
					}
				}
			}
		}catch(IOException e) {
			throw e;
		}catch(NuixLicenseException e) {
			throw e;
		}catch(Throwable t) {
			NuixLicenseException e = new NuixLicenseException(t);
			throw e;
		}
	}
	
	/**
	 * Close all engines that have been created (if possible)
	 */
	@Override
	public void close() {
		// A failure closing one engine is logged, and closing continues with the rest. The list is
		// not cleared afterwards.
		if(engines != null) {
			for(Engine engine : engines) {
				if(engine != null) {
					try {
						LOGGER.info("Closing engine");
						engine.close();
					}catch(Exception e) {
						LOGGER.info("Cannot close engine," + ExceptionUtils.getExceptionPrintableMessage(e));
					}
				}
			}
		}
	}
}
