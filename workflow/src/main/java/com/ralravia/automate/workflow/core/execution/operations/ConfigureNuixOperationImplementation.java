/*
 * Resolves the workflow parameters for a configuration profile, processing profile, passwords and
 * keystores, loads the files they point to, and publishes the results into the shared execution
 * context together with the local and broker worker settings. Everything runs in one fixed
 * sequence inside startTriggered: evaluate paths, import preferences, load passwords and
 * keystores, then apply the worker settings. Two failures are fatal: an unopenable preferences
 * file and a relative temp folder both set an exception and the ERROR state and return before
 * trackFinished. Most other problems are recorded as warnings and the run continues.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.ralravia.automate.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.ralravia.automate.workflow.core.execution.workflow.Engine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

public class ConfigureNuixOperationImplementation extends ConfigureNuixOperation implements Serializable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureNuixOperation.class);
	
	/**
	 * Overwrites several of its own fields (profile, password, keystore and broker paths) with
	 * their evaluated values, so later steps in this method read the resolved text rather than the
	 * raw templates.
	 */
	@Override
	public void startTriggered() {
		
		if(useConfigurationProfile){
			try {
				// On evaluation failure the unevaluated text stays in profileFilePath and is still
				// used to open the file below.
				profileFilePath = executionContext.evalParameters(profileFilePath, this);
			} catch (ParameterException e1) {
				addWarning(e1.getLocalizedMessage());
			}
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.NuixConfigurationProfile", profileFilePath));
		}
		
		if(useProcessingProfile){
			// The evaluated name goes into a local used only for the log; the field keeps its raw
			// value, which is what gets published at the built-in parameter step.
			String profileName = processingProfileName;
			try {
				profileName = executionContext.evalParameters(processingProfileName, this);
			} catch (ParameterException e) {
				addWarning(e.getLocalizedMessage());
			}
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ProcessingProfile", profileName));
		} else {
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.ProcessingProfileNotUsed"));
		}

		try {
			// Evaluated whatever passwordSettingsType is, so a bad path template warns even when
			// no passwords file is used.
			passwordFilePath = executionContext.evalParameters(passwordFilePath, this);
		} catch (ParameterException e) {
			LOGGER.error("Could not evaluate passwords file path");
			addWarning(iu.getString("ConfigurationOperation.Warning.CouldNotEvaluatePasswordsFilePath"));
		}

		if(passwordSettingsType == PasswordSettingsType.PASSWORD_LIST){
			// At this point passwordList is the configured list; for PASSWORDS_FILE it is replaced
			// later from the file, so only the path is logged here.
			addExecutionLog(iu.getNumeralString("ConfigurationOperation.Log.UsingPasswordListWith",passwordList.size()));
		} else if (passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.UsingPasswordsFile",passwordFilePath));
		}

		try {
			// This path may be replaced later by a {keystore_tsv} parameter that points to an
			// existing file.
			keyStoreFilePath = executionContext.evalParameters(keyStoreFilePath, this);
		} catch (ParameterException e) {
			LOGGER.warn("Could not evaluate keystore tsv file path",e);
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateKeystore",e.getLocalizedMessage()));
		}

		if(useConfigurationProfile){
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_use_configuration_profile}", "true")));

			File preferencesFile = new File(profileFilePath);
			//if needed make an attempt to load the profile saved in the user data Profiles folder
			try {
				// Fallback lookup: a profile given as a bare name such as "Default" that is not a
				// file on disk is tried as Profiles/Default.npf under the user data folder. If
				// neither exists, opening the stream fails and the error branch below ends the
				// operation.
				if (!preferencesFile.exists()) {
					String userDataDirPath = executionContext.userDataDirPath;
					if (userDataDirPath != null) {
						Path userDataDirProfilePath = FileUtils.safeResolveParent(userDataDirPath, "Profiles",profileFilePath + ".npf" );
						if (Files.exists(userDataDirProfilePath) && Files.isRegularFile(userDataDirProfilePath)) {
							preferencesFile = userDataDirProfilePath.toFile();
						}
					}
				}
				try (InputStream is = new BufferedInputStream(Files.newInputStream(preferencesFile.toPath()))){
					try {
						// importPreferences merges keys into existing nodes without removing old
						// ones, so these two nodes are cleared first to stop settings from an
						// earlier profile lingering.
						Preferences.userRoot().node("com/ralravia/investigator/export").removeNode();
						Preferences.userRoot().node("com/ralravia/investigator/wizard").removeNode();
					} catch (BackingStoreException e) {
						// A failed removal is only logged; the import still proceeds over the
						// existing nodes.
						LOGGER.warn("Cannot remove user preferences");
					}
					Preferences.importPreferences(is);
				}
				LOGGER.info("Preferences file " + preferencesFile.getAbsolutePath() + " loaded successfully.");
			} catch (InvalidPreferencesFormatException | IOException e) {
				LOGGER.error("Preferences file " + preferencesFile.getAbsolutePath() + " could not be opened.",e);
				// Fatal: the operation stops here with ERROR state, and no passwords, keystores or
				// worker settings are applied.
				exception = new IOException(iu.getFormattedString("ConfigurationOperation.Exception.PreferencesFileCouldNotBeOpened",preferencesFile.getAbsoluteFile(),e.getLocalizedMessage()));
				executionState = ExecutionState.ERROR;
				return;
			}
		}

		if(useProcessingProfile){
			// Publishes the raw processingProfileName field, not the evaluated name logged
			// earlier.
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_processing_profile_name}", processingProfileName)));
		}

		if(passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
			try{
				// Each row becomes an Object[] whose first element is taken as the password when
				// passwords are published below. On failure passwordList keeps its previous
				// contents.
				passwordList = FileUtils.loadNoColumnTsv(new File(passwordFilePath));
			} catch (IOException e) {
				addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadPasswordFile",e.getLocalizedMessage()));
				LOGGER.warn("Cannot load password file",e);
			}
		}

		// Guarantees a non-null keystore list on the context even when no keystores are found.
		if(executionContext.keystoreList == null) executionContext.keystoreList = new ArrayList<>();

		// Determine if we have an alternative keystore parameter to use
		String keystoreTsvParameter = "{keystore_tsv}";
		try{
			String evaluatedKeystoreTsvParameter = executionContext.evalParameters(keystoreTsvParameter, this);
			// An evaluated result equal to the placeholder text is treated as "parameter not
			// defined".
			if(!evaluatedKeystoreTsvParameter.equals(keystoreTsvParameter)){
				// So we have a keystore parameter in place of a defined path, lets use it
				File keystoreTsv = new File(evaluatedKeystoreTsvParameter);
				if(!keystoreTsv.exists()){
					addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists",evaluatedKeystoreTsvParameter));
				} else{
					// The override only happens when the file exists; otherwise the configured
					// keyStoreFilePath stays and a warning is added.
					keyStoreFilePath = evaluatedKeystoreTsvParameter;
					addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath", keystoreTsvParameter, evaluatedKeystoreTsvParameter));
				}
			}
		} catch (ParameterException e) {
			LOGGER.warn("Could not evaluate parameter",e);
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keystoreTsvParameter,e.getLocalizedMessage()));
		}

		//if keystore tsv is used and it contains correct data add keystores to the list
		if(!keyStoreFilePath.equals("")){
			File keystoreFile = new File(keyStoreFilePath);
			if(keystoreFile.exists()){
				try {
					// The first row is the header. A table with no rows would fail on get(0) here.
					List<Object[]> storeList = FileUtils.loadVariableColumnDetectFormatFile(keystoreFile);
					String[] header = (String[])storeList.get(0);

					int pathPos = -1;
					int passwordPos = -1;
					int aliasPos = -1;
					int aliasPasswordPos = -1;
					int targetPos = -1;

					// Header matching ignores case, so "PATH" or "path" both set pathPos, and
					// unrecognised columns are ignored. For a header Path, Password, Alias,
					// AliasPassword, Target the positions become 0 through 4.
					for(int i = 0 ; i < header.length; i++){
						switch (header[i].toLowerCase()) {
							case "path":
								// A repeated column throws IOException, which the catch below
								// turns into a CannotLoadKeystore warning, so no row of the table
								// is used.
								if (pathPos != -1)
									throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn", "Path"));
								pathPos = i;
								LOGGER.info("Detected Path column at: " + (i + 1));
								break;
							case "password":
								if (passwordPos != -1)
									throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn", "Password"));
								passwordPos = i;
								LOGGER.info("Detected Password column at: " + (i + 1));
								break;
							case "alias":
								if (aliasPos != -1)
									throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn", "Alias"));
								aliasPos = i;
								LOGGER.info("Detected Alias column at: " + (i + 1));
								break;
							case "aliaspassword":
								if (aliasPasswordPos != -1)
									throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn", "AliasPassword"));
								aliasPasswordPos = i;
								LOGGER.info("Detected Alias Password column at: " + (i + 1));
								break;
							case "target":
								if (targetPos != -1)
									throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn", "Target"));
								targetPos = i;
								LOGGER.info("Detected Target column at: " + (i + 1));
								break;
						}
					}

					// All five columns are required; any missing one ends table loading with a
					// warning.
					if(pathPos == -1) throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound", "Path"));
					if(passwordPos == -1) throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound", "Password"));
					if(aliasPos == -1) throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound", "Alias"));
					if(aliasPasswordPos == -1) throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound", "AliasPassword"));
					if(targetPos == -1) throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound", "Target"));

					Map<String,Integer> keystoreFilePaths = new HashMap<>();
					// Data rows start at index 1, so the row number logged for an empty path
					// counts the header as row 0.
					for(int i = 1; i < storeList.size(); i++){
						String[] values = (String[])storeList.get(i);
						String path = values[pathPos];
						if(path == null || path.equals("")) {
							LOGGER.error("Keystore path at row: " + i + " is not defined.");
							// This is an IllegalArgumentException, which the IOException catch
							// below does not handle, so it propagates out of startTriggered.
							throw new IllegalArgumentException(iu.getString("ConfigurationOperation.Exception.KeystorePathNotDefined"));
						}
						String password = values[passwordPos];
						String alias = values[aliasPos];
						String aliasPassword = values[aliasPasswordPos];
						String target = values[targetPos];

						// Rows sharing a path merge into one KeystoreFile. For rows (a.jks, pw1,
						// k1, p1, t1) and (a.jks, pw2, k2, p2, t2) the result is one entry with
						// store password pw1, target t1 and key passwords {k1=p1, k2=p2}; the
						// later row's password and target are ignored.
						if(keystoreFilePaths.containsKey(values[pathPos])){
							LOGGER.info("Existing keystore: " + path + ", adding aliases");
							addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ExistingKeystore",alias,path));
							int existingKeystoreIndex = keystoreFilePaths.get(path);
							// The existing key-password map is copied, extended and set back,
							// rather than mutating the map returned by the getter.
							Map<String, Object> keyPasswords = new HashMap<>(keystoreList.get(existingKeystoreIndex).getKeyPasswords());
							// A row with an empty alias still creates or keeps its keystore, just
							// without a key-password entry.
							if (null !=alias && !alias.equals("") ) {
								keyPasswords.put(alias, aliasPassword);
							}
							keystoreList.get(existingKeystoreIndex).setKeyPasswords(keyPasswords);

						}else {
							LOGGER.info("Adding keystore from: " + path);
							addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.AddingKeystore",path));
							Map<String, Object> keyPasswords = new HashMap<>();
							if (null !=alias && !alias.equals("") ) {
								keyPasswords.put(alias, aliasPassword);
							}
							keystoreList.add(new KeystoreFile(path, password, keyPasswords, target));
							// remember the position of the keystore in keystoreList, not the row number
							keystoreFilePaths.put(path,keystoreList.size() - 1);
						}
					}
				} catch (IOException e) {
					// Keystores already added from earlier rows stay in keystoreList even when a
					// later row aborts loading.
					addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadKeystore",e.getLocalizedMessage()));
					LOGGER.warn("Cannot load password file",e);
				}

			}
			else{
				addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists",keyStoreFilePath));
				LOGGER.warn("Keystore file does not exist");
			}
		}

		//If the keystore file parameters are set, add a keystore built from them
		try{
			String keystorePath = "{keystore_file_path}";
			// A second, independent source: a single keystore built from the {keystore_file_*}
			// parameters and appended after any table entries, with no merge by path.
			String evaluatedKeystorePath = executionContext.evalParameters(keystorePath, this);

			if(!evaluatedKeystorePath.equals(keystorePath)) {
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath", "{keystore_file_path}", evaluatedKeystorePath));

				// If the path is defined, each remaining parameter is evaluated; any left as its
				// own placeholder becomes null below.
				String evaluatedKeystorePassword = executionContext.evalParameters("{keystore_file_password}", this);
				String evaluatedKeystoreAlias = executionContext.evalParameters("{keystore_file_alias}", this);
				String evaluatedKeystoreAliasPassword = executionContext.evalParameters("{keystore_file_alias_password}", this);
				String evaluatedKeystoreTarget = executionContext.evalParameters("{keystore_file_target}", this);

				if(evaluatedKeystorePassword.equals("{keystore_file_password}")) {
					evaluatedKeystorePassword = null;
				}
				else{
					// Only a masked value is logged for passwords, never the evaluated text.
					addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePassword", "{keystore_file_password}", Parameter.MASKED_VALUE));
				}
				if(evaluatedKeystoreAlias.equals("{keystore_file_alias}")) {
					evaluatedKeystoreAlias = null;
				}
				else{
					addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAlias", "{keystore_file_alias}", evaluatedKeystoreAlias));
				}
				if(evaluatedKeystoreAliasPassword.equals("{keystore_file_alias_password}")) {
					evaluatedKeystoreAliasPassword = null;
				}
				else{
					addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAliasPassword", "{keystore_file_alias_password}", Parameter.MASKED_VALUE));
				}
				if(evaluatedKeystoreTarget.equals("{keystore_file_target}")) {
					evaluatedKeystoreTarget = null;
				}
				else{
					addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreTarget", "{keystore_file_target}", evaluatedKeystoreTarget));
				}

				HashMap<String,Object> keyPasswords = new HashMap<>();
				// Without an alias the keystore gets an empty key-password map, and the alias
				// password is ignored.
				if (evaluatedKeystoreAlias != null) keyPasswords.put(evaluatedKeystoreAlias, evaluatedKeystoreAliasPassword);
				keystoreList.add(new KeystoreFile(evaluatedKeystorePath,evaluatedKeystorePassword,keyPasswords,evaluatedKeystoreTarget));
			}
		} catch (ParameterException e) {
			LOGGER.warn("Could not evaluate parameter",e);
			// The warning names keyStoreFilePath, not the {keystore_file_*} placeholder that
			// failed.
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keyStoreFilePath,e.getLocalizedMessage()));
		}

		//Set information about keystores in execution context
		if(keystoreList != null && keystoreList.size() > 0){
			executionContext.keystoreList = new ArrayList<>(keystoreList);
		}

		if(passwordSettingsType == PasswordSettingsType.PASSWORD_LIST || passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
			// A fresh set replaces any earlier passwords, so duplicates collapse. For other
			// settings types the context passwords are left untouched.
			executionContext.passwords = new HashSet<>();
			if(passwordList != null){
				for(int i = 0; i < passwordList.size(); i++){
					String pass = (String)passwordList.get(i)[0];
					String evaluatedPassword;
					try {
						// Each password may itself contain parameters. On failure the raw text is
						// kept, so one bad entry does not drop the others.
						evaluatedPassword = executionContext.evalParameters(pass, this);
					} catch (ParameterException e) {
						LOGGER.error("Error evaluating password at index: " + i);
						evaluatedPassword = pass;
					}
					executionContext.passwords.add(evaluatedPassword);
				}
			} else{
				LOGGER.warn("Password list is null");
			}
		}

		// True only when the settings source is WORKFLOW; this flag also gates the worker log
		// lines below.
		executionContext.workflowParallelSettings = (parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW);

		//If engine is present check worker count
		Engine engine = executionContext.getEngine();
		if(engine != null){
			int engineMaxWorkerCount = engine.getMaxWorkerCount();
			// The requested count is clamped to the engine limit: asking for 8 local workers on an
			// engine whose maximum is 4 stores 4 in the field and the context and logs the
			// reduction.
			if(engineMaxWorkerCount < workflowLocalWorkersCount){
				workflowLocalWorkersCount = engineMaxWorkerCount;
				addExecutionLog(iu.getFormattedString("ConfigureNuixOperationImplementation.Log.ReducedLocalWorkerCount",workflowLocalWorkersCount));
			}
		}

		executionContext.workflowLocalWorkersCount = workflowLocalWorkersCount;
		executionContext.workflowLocalWorkersMemoryMb = workflowLocalWorkersMemoryMb;

		// The temp folder comes from the context, not from a field of this operation, and is
		// evaluated before validation.
		String workflowLocalWorkersTempFolder=executionContext.workflowLocalWorkersTempFolder;
		try {
			workflowLocalWorkersTempFolder = executionContext.evalParameters(workflowLocalWorkersTempFolder, this);
		} catch (ParameterException e) {
			addWarning(e.getLocalizedMessage());
		}

		// Fatal: a relative temp folder (including an unevaluated template that is not absolute)
		// sets ERROR state and returns before trackFinished.
		if(!FileUtils.isPathAbsolute(workflowLocalWorkersTempFolder)){
			String errorMsg = iu.getFormattedString("ConfigureNuixOperationImplementation.Exception.WorkflowLocalWorkersTempFolderRelative", workflowLocalWorkersTempFolder);
			LOGGER.error("Temp folder location can't be a relative path");
			exception = new Exception(errorMsg);
			executionState=ExecutionState.ERROR;
			return;
		}

		// Stored only after the absolute-path check has passed.
		executionContext.workflowLocalWorkersTempFolder = workflowLocalWorkersTempFolder;

		executionContext.workflowBrokerWorkersCount = workflowBrokerWorkersCount;

		try {
			// On evaluation failure the raw broker address is published unchanged.
			workflowBrokerIp = executionContext.evalParameters(workflowBrokerIp, this);
		} catch (ParameterException e) {
			addWarning(e.getLocalizedMessage());
		}
		executionContext.workflowBrokerIp = workflowBrokerIp;
		executionContext.workflowBrokerPort = workflowBrokerPort;

		if(executionContext.workflowParallelSettings) {
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersCount",  workflowLocalWorkersCount));
			// Memory and temp folder are only worth logging when at least one local worker is
			// configured.
			if(workflowLocalWorkersCount > 0) {
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersMemory", String.valueOf(workflowLocalWorkersMemoryMb)));
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersTempFolder", workflowLocalWorkersTempFolder));
			}
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersCount", workflowBrokerWorkersCount));
			// The broker line needs both remote workers and a non-empty address.
			if(workflowBrokerWorkersCount > 0 && workflowBrokerIp != null && workflowBrokerIp.length() > 0) {
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersBroker", String.valueOf(workflowBrokerIp), String.valueOf(workflowBrokerPort)));
			}
		}

		// Reached only on the non-fatal path; both error branches return before this call.
		trackFinished();
	}

}
