/*
 * Finds, reads and checks licence data: it resolves storage folders for the licence, credentials
 * and licence-info files, deserializes them, and verifies DSA signatures against an embedded
 * public key. getLicenceErrorMessage runs its checks in a fixed order and returns the first
 * failure message, or null when all pass. Those checks are presence, signature (version 2 or
 * version 1, chosen by edition count and whether a version 2 signature exists), enabled flag,
 * required module, expiry, cache staleness, start date, and an edition gate for high major
 * versions. getServerLicenseInfo fetches licence info from a REST server using stored credentials.
 * A shared instance is available through getInstance, and the module set with setRequiredModule
 * changes the outcome of later error checks on that instance.
 */
package com.ralravia.automate.utils.licence;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.Edition;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.NuixLicense;
import com.ralravia.automate.utils.licence.services.SerializerUtils;
import com.ralravia.automate.utils.license.ServerRestClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Format;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.GenericType;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds per-instance state (search folders, serializer, encryptor, required module, last read
 * licence), so separate instances can demand different modules.
 */
public class LicenceFactory {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceFactory.class);
	private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private static LicenceFactory instance = null;
	/**
	 * Folders searched in list order by getLocation and getLicenceLocation; on Windows there is
	 * one entry under PROGRAMDATA, elsewhere a system-wide folder followed by one in the user's
	 * home directory.
	 */
	List<String> licenseDefaultPaths;
	public static final String LICENSE_FILENAME = "licence.bin";
	public static final String CREDENTIALS_FILENAME = "credentials";
	public static final String LICENSE_INFO_FILENAME = "licenseInfo";
	public static final String EVENTS_FOLDERNAME = "cache";
	private static final int PING_INTERVAL=1000*60;
	/**
	 * Last licence read by readLicenceFromFile; a failed read returns null but leaves the earlier
	 * value here.
	 */
	private Licence licence = null;
	private SerializerUtils serializerUtils;
	private Encryptor encryptor;
	/**
	 * Module demanded by getLicenceErrorMessage; null skips the module check entirely.
	 */
	private ModuleType requiredModule;

	public LicenceFactory() {
		licenseDefaultPaths = new ArrayList<String>();
		if (System.getProperty("os.name").contains("Windows")) {
			licenseDefaultPaths.add(System.getenv("PROGRAMDATA") + "\\Nuix\\Automate\\Licence");
		}
		else {
			licenseDefaultPaths.add("/etc/nuix/automate");
			licenseDefaultPaths.add(System.getProperty("user.home") + "/.automate");
		}

		serializerUtils = new SerializerUtils();
		encryptor = Encryptor.getSystemInstance();
		requiredModule = ModuleType.SCHEDULER_STANDARD; //default value - can be replaced for an instance
	}

	public void setRequiredModule(ModuleType requiredModule) {
		this.requiredModule = requiredModule;
	}

	/**
	 * Returns null when the credentials file is missing or is a directory, or when reading it
	 * throws IOException. Otherwise the stored licence key is replaced by its decrypted form; if
	 * decryption fails the key is set to null but the object is still returned.
	 */
	public Credentials getCredentials() {
		String credentialsFileName = getLocation(CREDENTIALS_FILENAME);
		Credentials credentials = null;
		File credentialsFile = new File(credentialsFileName);
		if (!credentialsFile.exists() || credentialsFile.isDirectory()) {
			LOGGER.warn("Credentials file " + credentialsFile + " does not exist");
			return credentials;
		}
		try {
			// The anonymous GenericType subclass keeps the Credentials type at runtime so the
			// serializer knows what to build.
			credentials = serializerUtils.deserialize(Paths.get(credentialsFile.getAbsolutePath()), new GenericType<Credentials>() {});
			try {
				credentials.setLicenseKey(encryptor.decrypt(credentials.getLicenseKey()));
			}
			catch(Exception ex) {
				LOGGER.error("Cannot decrypt credentials", ex);
				credentials.setLicenseKey(null);
			}
		}
		catch(IOException ioe) {
			LOGGER.error("Cannot read credentials file " + credentialsFile, ioe);
			LOGGER.error("Unexpected error", ioe);
		}

		return credentials;
	}


	/**
	 * Locking on the class object means concurrent first calls create a single shared instance;
	 * the public constructor still allows separate instances.
	 */
	public static LicenceFactory getInstance() {
		synchronized (LicenceFactory.class) {
			if (instance == null) {
				instance = new LicenceFactory();
			}

		}
		return instance;
	}


	public static void main(String[] args) {
	}

	/**
	 * matches() needs the whole input to fit, so "sysid-42" is true, while "x sysid" and
	 * "sysid\nx" are false.
	 */
	private boolean sysIdFormatCorrect(String sysId){
		Pattern p = Pattern.compile("sysid[^\\n]*");
		Matcher m = p.matcher(sysId);
		return m.matches();
	}

	/**
	 * Returns false unless the licence and all six fields checked here are non-null. Hex parsing
	 * errors, key errors or provider errors are caught and also give false.
	 */
	public boolean isSignatureValid(Licence licence){
		if (licence==null || licence.startDate==null  || licence.endDate==null || licence.id==null || licence.sysId==null || licence.signature==null)
			return false;
		try {
			//Version 2 signature takes precedence over the original one
			byte [] signatureToVerify = null;
			// When both signatures are present, the version 2 one is verified and the version 1
			// one is ignored.
			if (licence.signatureV2 != null) {
				signatureToVerify = DatatypeConverter.parseHexBinary(licence.signatureV2);
			}
			else {
				signatureToVerify = DatatypeConverter.parseHexBinary(licence.signature);
			}

			//PUBLIC KEY OF AUTOMATE (DO NOT CHANGE IT)
			String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
			// The hex text holds X.509-encoded DSA public key bytes; altering any character makes
			// verification of every signature fail.
			byte[] key = DatatypeConverter.parseHexBinary(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(key));

			// The flag passed here must agree with the signature chosen above, otherwise the bytes
			// verified differ from those the signature covers. Fixing UTF-8 keeps the bytes
			// independent of the platform's default charset.
			byte[] inputData = licence.toValidationString(licence.signatureV2 != null).getBytes("UTF8");

	    // Algorithm and provider must match those used to produce the signature; a missing SUN
	    // provider throws and ends in false.
	    Signature dsa = Signature.getInstance("SHA256withDSA", "SUN"); 

	    dsa.initVerify(publicKey);
	    dsa.update(inputData,0,inputData.length);
	    return dsa.verify(signatureToVerify);
		} catch (Exception e) {
		  LOGGER.error("Error encountered while attempting to verify licence signature.", e);
			return false;
		}
	}

	/**
	 * Validates the version 2 signature of the licence information
	 * @param licenceInfo Licence information containing the version 2 signature
	 * @return True if valid
	 */

	public boolean isSignatureValidV2(LicenceInfo licenceInfo){
		// Verifies the version 2 signature over toValidationStringV2, using the same key and
		// algorithm as the other checks; a null signature or any exception gives false.
		if (licenceInfo==null || licenceInfo.getSignatureV2()==null)
			return false;
		try {
			byte[] signatureToVerify = DatatypeConverter.parseHexBinary(licenceInfo.getSignatureV2());

			//PUBLIC KEY OF AUTOMATE (DO NOT CHANGE IT)
			String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
			byte[] key = DatatypeConverter.parseHexBinary(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(key));
			byte[] inputData = licenceInfo.toValidationStringV2().getBytes("UTF8");

	    Signature dsa = Signature.getInstance("SHA256withDSA", "SUN"); 

	    dsa.initVerify(publicKey);
	    dsa.update(inputData,0,inputData.length);
	    return dsa.verify(signatureToVerify);
		} catch (Exception e) {
		  LOGGER.error("Error encountered while attempting to verify licence signature.", e);
			return false;
		}
	}

	/**
	 * Validates the version 1 signature of the licence information
	 * @param licenceInfo Licence information containing the signature
	 * @return True if valid
	 */

	public boolean isSignatureValid(LicenceInfo licenceInfo){
		// Verifies the version 1 signature over toValidationString; getLicenceErrorMessage uses
		// this only when there is no version 2 signature and at most one edition.
		if (licenceInfo==null || licenceInfo.getSignature()==null)
			return false;
		try {
			//Get the binary encoded DSA signature
			byte[] signatureToVerify = DatatypeConverter.parseHexBinary(licenceInfo.getSignature());
			//PUBLIC KEY OF AUTOMATE
			String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
			byte[] key = DatatypeConverter.parseHexBinary(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(key));
			byte[] inputData = licenceInfo.toValidationString().getBytes("UTF8");

			Signature dsa = Signature.getInstance("SHA256withDSA", "SUN"); 

			dsa.initVerify(publicKey);
			dsa.update(inputData,0,inputData.length);
			return dsa.verify(signatureToVerify);
		} catch (Exception e) {
			LOGGER.error("Error encountered while attempting to verify licence signature.", e);
			return false;
		}

	}

	/**
	 * Check if the licence is expired
	 * @param licence
	 * @return 'True' if expired
	 */
	public boolean isLicenceExpired(LicenceInfo licence) {
		// The end date becomes a Date and is compared with the current instant. Since a Date is an
		// instant, the UTC zone does not shift the result. Expired only when the end is strictly
		// before now.
		Date date = new Date(licence.getEndDate());
		return date.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
	}

	/**
	 * Check if the licence is stale (cache validity date missing or passed)
	 * @param licence
	 * @return 'True' if stale
	 */
	public boolean isLicenceStale(LicenceInfo licence) {
		// A missing cache validity date counts as stale; otherwise stale means the date is
		// strictly in the past.
		if (licence.getCacheValidityDate() == null) {
			return true;
		}
		Date date = new Date(licence.getCacheValidityDate());
		return date.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
	}

	/**
	 * Check that the licence is already valid
	 * @param licence
	 * @return 'True' if not valid yet
	 */
	public boolean isLicenceNotValidYet(LicenceInfo licence) {
		// Not yet valid only when the start is strictly after now, so a start equal to the current
		// instant passes.
		Date date = new Date(licence.getStartDate());
		return date.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}


	/**
	 * Always a one-element set holding "n/a".
	 */
	public Set<String> getSoftwareSysIds(){
		Set<String> result = new HashSet<String>();
		result.add("n/a");
		return result;
	}

	public String getSoftwareDetails(){
		return getSoftwareDetails(Format.TEXT);
	}

	public String getSoftwareDetails(Format format){
		return "n/a";
	}

	/**
	 * Check if the expected sysIds match any of the Licence hardware Ids
	 * @param licenceInfo
	 * @param expectedAnyId
	 * @return 'Null' if matched, error message if not matched 
	 */

	public String validateSysIds(LicenceInfo licenceInfo, Set<String> expectedAnyId) {
		// Each licence entry is checked in order and the first hit returns null. A sysId of "*"
		// matches anything, and comparisons ignore case, so entry "ABC" with expected {"abc"}
		// passes. An empty entry list or expected set falls through to the error message.
		for (NuixLicense nuixLicense : licenceInfo.getNuixLicenses()) {
			if (nuixLicense.getSysId().equalsIgnoreCase("*")) {
				return null;
			}
			for (String expectedId : expectedAnyId) {
				if (nuixLicense.getSysId().equalsIgnoreCase(expectedId)) {
					return null;
				}
			}
		}

		return iu.getString("Licence.Error.InvalidIdentifier");
	}

	/**
	 * Check that the provided licence is valid
	 * @param licenceInfo
	 * @return 'Null' if license is OK, error message if problem with license found 
	 */

	public String getLicenceErrorMessage(LicenceInfo licenceInfo){
		// Order matters: each branch runs only if all earlier checks passed, so a licence with a
		// bad signature never reports expiry. An IllegalArgumentException from the checks becomes
		// the invalid-signature message; other exceptions propagate.
		String errorMessage = null;
		try {
			if (licenceInfo == null) {
				errorMessage = iu.getString("Licence.Error.NoLicenceFound");
			}
			else if (((licenceInfo.getEditions() != null && licenceInfo.getEditions().size() > 1) || licenceInfo.getSignatureV2()!=null) && !isSignatureValidV2(licenceInfo)) {
				errorMessage = iu.getString("Licence.Error.InvalidSignature");
			}
			else if ((licenceInfo.getEditions() == null || licenceInfo.getEditions().size() == 1) && licenceInfo.getSignatureV2()==null && !isSignatureValid(licenceInfo)) {
				errorMessage = iu.getString("Licence.Error.InvalidSignature");
			}
			else if (!licenceInfo.getEnabled()) {
				errorMessage = iu.getString("Licence.Error.NotEnabled");
			}

			else if (requiredModule != null && !licenceInfo.getModuleLicensed(requiredModule)) {
				errorMessage = iu.getFormattedString("Licence.Error.ModuleNotLicensed", requiredModule.toLocalizedString());
			}
			//Expiry date check
			else if (isLicenceExpired(licenceInfo)) {
				errorMessage = iu.getFormattedString("Licence.Error.Expired", new Date(licenceInfo.getEndDate()));
			}
			//Cache validity date check
			else if (isLicenceStale(licenceInfo)) {
				errorMessage = iu.getString("Licence.Error.Stale");
			}

			//Is the licence already valid? (start date)
			else if (isLicenceNotValidYet(licenceInfo)) {
				errorMessage = iu.getFormattedString("Licence.Error.NotValidYet", new Date(licenceInfo.getStartDate()));
			}

			else {
				//Get version
				String printableVersion = LicenceFactory.class.getPackage().getImplementationVersion();
				Version version = new Version(printableVersion);

				// Above major version 99, at least one edition must have "neo" in its lower-cased
				// name or be INTERNAL_TESTING. Example: major 100 with one edition lacking "neo"
				// sets the unsupported-edition message.
				if (version.getMajor() > 99) {
					boolean isLegacyEdition = true;
					for (Edition edition : licenceInfo.getEditions()) {
						if (edition.name().toLowerCase().contains("neo") || Edition.INTERNAL_TESTING.equals(edition) ) {
							isLegacyEdition = false;
							break;
						}
					}

					if (isLegacyEdition) {
						errorMessage = iu.getString("Licence.Error.UnsupportedComponentLicenseEdition");
					}
				}
			}
		}
		catch (IllegalArgumentException e) {
			LOGGER.error("Invalid license", e);
			errorMessage = iu.getString("Licence.Error.InvalidSignature");
		}

		return errorMessage;
	}

	/**
	 * Read the licence information from a file
	 * @param licenceFile
	 * @return return read licence
	 */
	public Licence readLicenceFromFile(File licenceFile){
		// Returns null for a missing path, a directory or a JAXB read failure; on success the
		// result is also kept in the licence field.
		if (!licenceFile.exists() || licenceFile.isDirectory()) {
			LOGGER.error("Licence file " + licenceFile + " does not exist");
			return null;
		}
		try {
			licence = Serializer.deserializeLicence(licenceFile);
		}
		catch(JAXBException jexc) {
			LOGGER.error("Cannot read licence file " + licenceFile, jexc);
			LOGGER.error("Unexpected error", jexc);
			return null;
		}

		return licence;
	}


	/**
	 * Three passes over the folders: the first folder already holding the licence file, else the
	 * first folder that exists, else the first folder where mkdirs does not throw. Example: no
	 * licence file anywhere and only the second folder exists, so the second pass returns that
	 * folder plus "/licence.bin".
	 */
	public synchronized String getLicenceLocation() {
		String licenceFile = null;

		for(String defaultPath : licenseDefaultPaths) {
			String candidateLicenceFile = defaultPath + "/" + LICENSE_FILENAME;
			if (Files.exists(Paths.get(candidateLicenceFile))) {
				licenceFile = candidateLicenceFile;
				break;
			}
		}

		if (licenceFile == null) {
			for(String defaultPath : licenseDefaultPaths) {
				String candidatePath = defaultPath;
				if (Files.exists(Paths.get(candidatePath))) {
					licenceFile = candidatePath+"/"+LICENSE_FILENAME;
					break;
				}
			}
		}

		if (licenceFile == null) {
			for(String defaultPath : licenseDefaultPaths) {
				String candidatePath = defaultPath;
				try {
					// mkdirs reports ordinary failure by returning false, not by throwing, so the
					// catch path runs only for thrown errors such as a SecurityException.
					new File(candidatePath).mkdirs();
					licenceFile = candidatePath + "/" + LICENSE_FILENAME;
					break;
				}
				catch(Throwable t) {
					if (Files.exists(Paths.get(candidatePath))) {
						licenceFile = candidatePath + "/" + LICENSE_FILENAME;
						break;
					}
					else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cannot create directory "+candidatePath);
						}
					}
				}
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Licence file location: " + licenceFile);
		}
		return licenceFile;
	}

	/**
	 * Same three-pass search as getLicenceLocation for any file name. The third pass may create
	 * directories as a side effect. Instance synchronization stops concurrent lookups from
	 * interleaving.
	 */
	public synchronized String getLocation(String fileName) {
		String filePath = null;

		for(String defaultPath : licenseDefaultPaths) {
			String candidateLicenceFile = defaultPath + "/" + fileName;
			if (Files.exists(Paths.get(candidateLicenceFile))) {
				filePath = candidateLicenceFile;
				break;
			}
		}

		if (filePath == null) {
			for(String defaultPath : licenseDefaultPaths) {
				String candidatePath = defaultPath;
				if (Files.exists(Paths.get(candidatePath))) {
					filePath = candidatePath + "/" + fileName;
					break;
				}
			}
		}

		if (filePath == null) {
			for(String defaultPath : licenseDefaultPaths) {
				String candidatePath = defaultPath;
				try {
					new File(candidatePath).mkdirs();
					filePath = candidatePath + "/" + fileName;
					break;
				}
				catch(Throwable t) {
					if (Files.exists(Paths.get(candidatePath))) {
						filePath = candidatePath + "/" + fileName;
						break;
					}
					else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cannot create directory "+candidatePath);
						}
					}
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("File location: " + filePath);
		}
		return filePath;
	}

	public Licence getDeployedLicence(){
		// The path may point at a file that does not exist yet, in which case readLicenceFromFile
		// logs and returns null.
		return readLicenceFromFile(new File(getLicenceLocation()));
	}

	public LicenceInfo getDeployedLicenceInfo() throws IOException{
		// Read or parse failures surface as IOException to the caller.
		return serializerUtils.deserialize(Paths.get(getLocation(LICENSE_INFO_FILENAME)), new GenericType<LicenceInfo>() {});
	}

	private void clearDeployedLicense(){
		//Delete license on file if there is still one
		File licenceFile = new File(getLicenceLocation());
		if (licenceFile.exists()) licenceFile.delete();	
	}

	private void clearDeployedCredentials(){
		// Each getLocation call may create a folder before the existence check; the credentials
		// file and the licence-info file are removed independently.
		File file = new File(getLocation(CREDENTIALS_FILENAME));
		if (file.exists()) file.delete();	
		file = new File(getLocation(LICENSE_INFO_FILENAME));
		if (file.exists()) file.delete();	
	}

	public LicenceInfo getServerLicenseInfo(Credentials credentials, DiagnosticLevel diagnosticLevel, ModuleType requiredModule) throws IOException{
		ServerRestClient updatedServerRestClient = null;
		LicenceInfo licenceInfo = null;

		try {
			if (credentials.getLicenseId().contains(":")) {
				String[] splits = credentials.getLicenseId().split(":");
				updatedServerRestClient = new ServerRestClient("https://" + splits[0],splits[1], credentials.getLicenseKey(), "", diagnosticLevel);
			}
			else {
				updatedServerRestClient = new ServerRestClient(credentials.getLicenseId(), credentials.getLicenseKey(), "", diagnosticLevel);
			}

			licenceInfo = updatedServerRestClient.getLicenseInfo();
		}
		finally {
			if (updatedServerRestClient != null) {
				updatedServerRestClient.close();
			}
		}
		// A null reply becomes an IOException carrying the unsupported-edition message.
		if (licenceInfo == null) {
			//No licence information is returned for an unsupported edition
			throw new IOException(iu.getString("License.UnsupportedEdition"));
		}

		// Checking here means callers get licence info back only if it grants the requested
		// module.
		licenceInfo.assertModuleLicensed(requiredModule);
		return licenceInfo;
	}

	public LicenceInfo getServerLicenseInfo(Credentials credentials, ModuleType requiredModule) throws IOException{
		// Defaults the diagnostic level to ENHANCED.
		return getServerLicenseInfo(credentials, DiagnosticLevel.ENHANCED, requiredModule);
	}

	/**
	 * Parses the licence's embedded JSON with Gson; returns null when the licence carries none,
	 * and malformed JSON throws from fromJson.
	 */
	public LicenceInfo convertToLicenseInfo(Licence licence) {
		LicenceInfo licenceInfo = null;
		//The licence carries its licence information as JSON
		if(licence.licenseInfo!=null){
			Gson gson = new Gson();

			licenceInfo = gson.fromJson(licence.licenseInfo, LicenceInfo.class);

		}
		return licenceInfo;
	}
}
