/*
 * Holds the state of one workflow run against a Nuix case (case, window, utilities, version,
 * licence and worker settings) and expands "{name}" placeholders found in operation text. Three
 * parameter collections feed that expansion: built-in entries (the listed names, computed entries
 * from initializeBuiltInParameters and job values from initializeJobParameters), custom entries
 * set during the run, and session entries shared across workflows. evalParameters substitutes
 * repeatedly until the text stops changing, and the typed eval* helpers convert that result or
 * return null when nothing changed. initializeBuiltInParameters must run before
 * initializeJobParameters and the name listings, and workflowExecution must be set before any
 * {start_*}, {workflow_*} or {operation_position} value is read. Other methods record session
 * markers in the case, open or close Workstation tabs, and check the licence.
 */
package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.Licence;
import com.ralravia.automate.utils.licence.LicenceFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.RemoteWorkersSpecModel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.PreDefinedStaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.RecursiveParameterException;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.execution.parameters.LastBatchLoadDateParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastBatchLoadDateTimeLocalParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastBatchLoadDateTimeParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastBatchLoadGuidParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastEvidenceGuidParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastEvidenceNameParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastItemSetBatchParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastItemSetDuplicatesBatchParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastItemSetNameParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastItemSetOriginalsBatchParameter;
import com.ralravia.automate.workflow.core.execution.parameters.LastProductionSetNameParameter;
import com.ralravia.automate.workflow.core.execution.workflow.DynamicParameter;
import com.ralravia.automate.workflow.core.execution.workflow.Engine;
import com.ralravia.automate.workflow.core.execution.workflow.ExecutionStateDynamicParameter;
import com.ralravia.automate.workflow.core.execution.workflow.UndefinedParameter;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import nuix.Case;
import nuix.CaseNotesStore;
import nuix.Utilities;
import nuix.Window;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExecutionContext {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger ( ExecutionContext.class );
	/**
	 * Upper bound on substitution passes in evalParameters. Text that still changes after this
	 * many passes is treated as self-referencing and raises RecursiveParameterException.
	 */
	private static final int MAX_PARAMETER_NESTING = 100;
	/**
	 * Localized message source, loaded from the WorkflowText bundle. It supplies the
	 * undefined-parameter and parse-error texts used below.
	 */
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Public subset of the job_* names listed in builtInParameters. Compared with that list it
	 * leaves out {job_execution_log} and the two worker broker names.
	 */
	public static final Set<String> jobBuiltInParameters = new HashSet<String>( Arrays.asList(
			"{job_name}",
			"{job_notes}",
			"{job_id}",
			"{job_id_short}",
			"{job_resource_pool_id}",
			"{job_resource_pool_name}",
			"{job_execution_profile_id}",
			"{job_execution_profile_name}",
			"{job_priority}",
			"{job_submitted_by}",
			"{job_submitted_date}",
			"{job_engine_id}",
			"{job_engine_name}",
			"{job_server_id}",
			"{job_server_name}"
			));
	/**
	 * Every name here counts as built in for checkIfBuiltInParameter and seeds the built-in
	 * collection through new Parameters(builtInParameters). Matching is on the literal braced
	 * text, so an entry must keep its braces. initializeBuiltInParameters then puts computed or
	 * undefined entries over some of these names.
	 */
	private static final Set<String> builtInParameters = new HashSet<String>( Arrays.asList(
		
		"{case_name}",							// The name of the current Nuix case
		"{case_folder}",						// The folder in which the previously used Nuix case resides
		"{previous_case_folder}",				// The folder in which the current Nuix case resides
		"{first_case_folder}",					// The folder in which the first Nuix used case resides
		"{case_prefix}",						// The first 5 letters of the current Nuix case, in uppercase
		"{last_case_name}",
		"{last_case_folder}",
		"{last_case_guid}",
		"{last_production_set_name}",			// The name of the last production set created in the case
		"{last_docid_start_numbering_at}",
		"{last_box_start_at}",
		"{last_folder_start_at}",
		"{last_page_start_at}",
		"{last_word_list_export_file}",
		"{last_evidence_guid}",					// The GUID of the last evidence loaded
		"{last_evidence_name}",					// The name of the last evidence loaded
		"{last_item_set_name}",					// The name of the last item-set used
		"{last_item_set_batch}",				// The name and batch of the last item-set used
		"{last_item_set_originals_batch}",		// The name and original batch of the last item-set used
		"{last_item_set_duplicates_batch}",		// The name and duplicate batch of the last item-set used
		"{last_export_folder}",					// The folder to which the last export was performed
		"{last_metadata_export_file}",			// The full path to the last metadata exported
		"{last_report_file}",					// The full path of the last report generated
		"{last_batch_load_guid}",				// The GUID of the last batch load
		"{last_batch_load_date}",				// The date of the last batch load
		"{last_batch_load_date_time}",			// The date and time of the last batch load
		"{last_batch_load_date_time_local}",	// The date and time of the last batch load in local format
		"{last_failed_items_tag_name}",
		"{last_script_output}",
		"{last_script_error}",
		"{last_script_return_value}",
		"{last_exit_code}",
		"{operation_name}",						// The name of the current operation
		"{operation_position}",					// The position of the current operation in the workflow
		"{export_production_set_name}",			// The name of the last production set exported
		"{workflow_name}",						// The name of the current workflow
		"{workflow_log}",						// The text log of the current workflow
		"{workflow_state}",						// The execution state of the current workflow
		"{workflow_status}",					// The execution status of the current workflow in text format
		"{simple_style_html}",				    // Simple html style for status report
		"{automate_logo_html}",
		"{rampiva_logo_html}",
		"{workflow_status_html}",				// The execution status of the current workflow in HTML format
		"{wfn_use_configuration_profile}",
		"{wfn_processing_profile_name}",		// Processing profile name
		"{wfn_relativity_service_endpoint}",
		"{wfn_relativity_hostname}",	//Relativity server hostname
		"{wfn_relativity_username}",	//Relativity username
		"{wfn_relativity_password}",
		"{wfn_relativity_folder_path}",
		"{wfn_relativity_endpoint_type}",
		"{wfn_relativity_whitelisted_cert_fingerprints}",
		"{wfn_relativity_import_threads}",
		"{wfn_relativity_import_thread_timeout}",
		"{wfn_relativity_import_thread_retries}",
		"{wfn_relativity_patch_invalid_entries}",
		"{wfn_relativity_metadata_threads}",
		"{wfn_relativity_client_version}",
		"{wfn_relativity_rest_version}",
		"{wfn_relativity_instance_id}",
		"{wfn_relativity_authentication_method}",
		"{wfn_graph_service_id}",
		"{wfn_memgraph_playbook_file}",
		"{wfn_memgraph_transaction_size}",
		"{wfn_memgraph_url}",
		"{wfn_memgraph_username}",
		"{wfn_memgraph_password}",
		"{wfn_gen_ai_service_id}",
		"{wfn_gen_ai_override_model}",
		"{wfn_gen_ai_model}",
		"{wfn_gen_ai_url}",
		"{wfn_gen_ai_model}",
		"{wfn_gen_ai_api_token_protected}",
		"{wfn_gen_ai_api_disable_system_role}",
		"{wfn_gen_ai_api_authentication_method}",
		"{wfn_gen_ai_custom_parameters}",
		"{wfn_semantic_service_url}",
		"{wfn_semantic_service_name}",
		"{wfn_semantic_text_model}",
		"{wfn_semantic_image_model}",
		"{wfn_semantic_detect_faces}",
		"{wfn_semantic_transcription_model}",
		"{wfn_nlp_service_id}",
		"{wfn_nlp_url}",
		"{wfn_nlp_feeds_url}",
		"{wfn_nlp_jobs_url}",
		"{wfn_nlp_api_token_protected}",
		"{wfn_nlp_whitelisted_cert_fingerprints}",
		"{wfn_discover_hostname}",
		"{wfn_discover_api_token_protected}",
		"{wfn_discover_whitelisted_cert_fingerprints}",
		"{wfn_discover_file_repository_type}",
		"{wfn_discover_windows_file_repository}",
		"{wfn_native_ocr_workers_assignment_mode}",
		"{wfn_native_ocr_predetermined_worker_count}",
		"{wfn_native_ocr_workers_per_cpu_core}",
		"{wfn_native_ocr_engine_binaries_folder}",
		"{wfn_native_ocr_user_words_file}",
		"{wfn_native_ocr_user_patterns_file}",
		"{wfn_native_ocr_dpi}",
		"{wfn_native_ocr_rasterize_pdf_dpi}",
		"{wfn_native_ocr_log_level}",
		"{wfn_native_ocr_languages}",
		"{wfn_native_ocr_psm}",
		"{wfn_native_ocr_oem}",
		"{wfn_native_ocr_engine_config_file}",
		"{wfn_native_ocr_timeout_per_file}",
		"{wfn_native_ocr_temp_folder}",
		"{wfn_native_ocr_dont_clear_temp}",
		"{wfn_native_ocr_deskew}",
		"{wfn_native_ocr_rotate}",

		//for discover
		"{discover_case_name}",
		"{discover_case_id}",
		"{discover_version}",


		//for brainspace
		"{wfn_brainspace_api_url}",
		"{wfn_brainspace_api_key_protected}",
		"{wfn_brainspace_api_certificate_fingerprint}",
		// for elasticsearch
		"{wfn_es_host}",
		"{wfn_es_port}",
		"{wfn_es_username}",
		"{wfn_es_password}",
		"{wfn_es_certificateFingerprint}",
		"{wfn_es_bulk_operations_count}",
		"{es_version}",
		"{brainspace_version}",
		"{brainspace_dataset_id}",
		"{brainspace_dataset_name}",

		"{date_time_local}",					// The current local date and time
		"{date_local}",							// The current local date
		"{date_time}",							// The current date and time
		"{date_time_epoch}",					// The current date and time as epoch millis
		"{date}",								// The current date
		"{time}",								// The current time
		"{date_time_spreadsheet}",				// The current date and time in a spreadsheet-compatible format
		"{date_spreadsheet}",					// The current date in a spreadsheet-compatible format
		"{time_spreadsheet}",					// The current time in a spreadsheet-compatible format
		"{start_date_time_local}",				// The start local date and time
		"{start_date_local}",					// The start local date
		"{start_date_time}",					// The start date and time
		"{start_date_time_epoch}",				// The start date and time as epoch millis
		"{start_date}",							// The start date
		"{start_time}",							// The start time
		"{start_date_time_spreadsheet}",		// The start date and time in a spreadsheet-compatible format
		"{start_date_spreadsheet}",				// The start date in a spreadsheet-compatible format
		"{start_time_spreadsheet}",				// The start time in a spreadsheet-compatible format
		
		"{job_name}",
		"{job_notes}",
		"{job_id}",
		"{job_id_short}",
		"{job_resource_pool_id}",
		"{job_resource_pool_name}",
		"{job_execution_profile_id}",
		"{job_execution_profile_name}",
		"{job_priority}",
		"{job_submitted_by}",
		"{job_submitted_date}",
		"{job_engine_id}",
		"{job_engine_name}",
		"{job_execution_log}",
		"{job_server_id}",
		"{job_server_name}",
		"{job_worker_broker_port}",
		"{job_worker_broker_ip}",

		"{server_name}",
		"{server_fqdn}",

		"{matter_name}",
		"{matter_reference}",
		"{matter_id}",

		"{client_name}",
		"{client_reference}",
		"{client_id}",
		"{scheduler_url}",
		"{scheduler_cert_fingerprint}",
		"{job_bearer_token_protected}",

		"{random_guid}",

		"{relativity_client_name}",
		"{relativity_client_id}",
		"{relativity_client_created}",

		"{relativity_matter_name}",
		"{relativity_matter_id}",
		"{relativity_matter_created}",

		"{relativity_workspace_name}",
		"{relativity_workspace_id}",
		"{relativity_workspace_created}",
		"{last_arm_archive_path}",

		"{call_api_response_code}",
		"{call_api_response_headers}",
		"{call_api_response_body}",
		"{powershell_parameters}",
		
		"{last_group_permissions_file}",		// The full path to the last group permission file generated	
		"{relativity_search_term_results_json}",

		"{case_or_workspace_name}",
		"{relativity_saved_searches_file}",
		"{last_overwritten_permissions_file}",
		"{relativity_call_api_response_code}",
		"{relativity_call_api_response_headers}",		
		"{relativity_call_api_response_body}",	
		"{relativity_run_saved_search_results_json}",

		//purview
		"{purview_service_id}",
		"{purview_whitelisted_cert_fingerprints}",
		"{purview_case_id}",
		"{purview_case_name}",
		"{purview_case_status}",
		"{purview_case_created}",
		"{purview_case_reopened}",
		"{purview_case_closed}",
		"{purview_case_deleted}",
		"{purview_case_settings}",
		"{purview_custodian_ids}",
		"{purview_custodian_emails}",
		"{purview_custodial_data_source_ids}",
		"{purview_custodial_data_source_odata_ids}",
		"{purview_user_teams_json}",
		"{purview_released_custodian_ids}",
		"{purview_non_custodial_data_source_ids}",
		"{purview_non_custodial_data_source_odata_ids}",
		"{purview_released_non_custodial_data_source_ids}",
		"{purview_apply_hold_to_custodians_job_id}",
		"{purview_remove_hold_from_custodians_job_id}",
		"{purview_apply_hold_to_non_custodial_data_sources_job_id}",
		"{purview_remove_hold_to_non_custodial_data_sources_job_id}",
		"{purview_search_id}",
		"{purview_search_name}",
		"{purview_search_created}",
		"{purview_search_deleted}",
		"{purview_review_set_id}",
		"{purview_review_set_name}",
		"{purview_review_set_created}",
		"{purview_review_set_query_id}",
		"{purview_review_set_query_name}",
		"{purview_review_set_query_created}",
		"{purview_review_set_query_deleted}",
		"{purview_estimate_statistics_job_id}",
		"{purview_add_to_review_set_job_id}",
		"{purview_export_job_id}",
		"{purview_export_job_download_location}",
		"{purview_custodians}",
		"{purview_custodial_data_sources}",
		"{purview_non_custodial_data_sources}",
		"{azure_storage_account_url}",
		"{azure_storage_account_name}",
		"{azure_storage_account_key_protected}",
		"{azure_storage_account_container_url}",
		"{azure_storage_account_container_name}",
		"{azure_storage_account_sas_token_protected}",
		"{purview_container_url}",
		"{purview_sas_token_protected}",
		"{purview_estimate_statistics_indexed_item_count}",
		"{purview_estimate_statistics_indexed_item_size}",
		"{purview_estimate_statistics_unindexed_item_count}",
		"{purview_estimate_statistics_unindexed_item_size}",
		"{purview_estimate_statistics_mailbox_count}",
		"{purview_estimate_statistics_site_count}",
		"{purview_download_zip_count}",

		"{veritone_service_id}",
		"{veritone_whitelisted_cert_fingerprints}",

		"{vault_service_id}",
		"{vault_whitelisted_cert_fingerprints}",
		"{vault_matter_id}",
		"{vault_matter_name}",
		"{vault_matter_state}",
		"{vault_matter_created}",
		"{vault_saved_query_mail_options}",
		"{vault_saved_query_drive_options}",
		"{vault_saved_query_hangouts_chat_options}",
		"{vault_saved_query_voice_options}",
		"{vault_saved_query_ids}",
		"{vault_export_ids}",
		"{vault_export_download_location}",
		"{vault_hold_voice_options}",
		"{vault_hold_ids}",
		"{vault_hold_locations}",
		"{vault_duplicate_families_tag_name}",

		"{ecc_service_id}",
		"{ecc_whitelisted_cert_fingerprints}",
		"{wfn_ecc_collection_sources}",
		"{ecc_user_computer_mapping}",

		"{legal_hold_id}",
		"{legal_hold_name}",
		"{legal_hold_event_trigger}",
		"{legal_hold_custodian_ids}",
		"{legal_hold_custodian_names}",
		"{legal_hold_custodian_emails}",
		"{legal_hold_custodian_id}",
		"{legal_hold_custodian_name}",
		"{legal_hold_custodian_email}",
		"{legal_hold_notice_event_id}",
		"{legal_hold_notice_event_response}",
		
		"{item_text}",
		"{item_properties}",
		
		"{email_header}",
		
		"{answer_text}"
	));
	
	//Case information
	public Case nuixCase;
	/**
	 * Case open in the Workstation UI. When runningFromWorkstation is true the constructor points
	 * this at nuixCase, and closeAllTabs compares the two fields by reference.
	 */
	public Case workstationCase;
	public Window nuixWindow;
	public Utilities nuixUtilities;
	public Version nuixVersion;
	public boolean runningFromWorkstation;
	/**
	 * Must be set before any {start_*}, {workflow_*} or {operation_position} placeholder is
	 * evaluated, because those dynamic entries dereference it on every read.
	 */
	public WorkflowExecution workflowExecution; //Allows access to overall current context of workflow execution
	/**
	 * Checked by openTab. It is a flag set by callers, whereas closeAllTabs decides by comparing
	 * the two case references.
	 */
	public boolean workflowExecutedInWorkstationCase;
	public Set<String> passwords;
	public List<KeystoreFile> keystoreList;
	
	//Workflow properties
	public boolean workflowParallelSettings;
	public int workflowLocalWorkersCount;
	public int workflowLocalWorkersMemoryMb;
	/**
	 * Filled by initializeJobParameters from the execution profile's worker temp folder, but only
	 * when that folder is non-null.
	 */
	public String workflowLocalWorkersTempFolder;
	
	public int workflowBrokerWorkersCount;
	public String workflowBrokerIp;
	public int workflowBrokerPort;

	public String jobBrokerIp;
	public int jobBrokerPort;

	// Dynamic parameters: scripts and operation parameters
	private Parameters executionCustomParameters;
	
	// Session parameters: parameters that work across workflows in the same interactive/script session
	private Parameters sessionConfigParameters;
	
	// Environment parameters: built-in parameters of the execution environment
	private Parameters executionBuiltInParameters;

	// Holds a reference to the workflow operation currently being evaluated
	private Operation currentOperation;

	/**
	 * Only the eight-argument constructor assigns this, so it stays null when the other
	 * constructors are used.
	 */
	private Engine engine;

	/**
	 * Set by the constructor to a bin folder under the program files directory, joined with
	 * backslash separators.
	 */
	public String binariesLocation;
	/**
	 * When non-null, trackCaseSession and closeNuixCase put its id into the flag search strings
	 * they run against the case.
	 */
	public LicenceSession licenceSession;
	/**
	 * When set, takes precedence over any deployed licence in getDeployedLicenceInfo, and so also
	 * in assertModuleLicensed.
	 */
	public LicenceInfo licenceInfo;
	public String userDataDirPath;
	
	/**
	 * Base folder for per-job files. setJobFilesDirectory must be called before
	 * getJobFilesDirectory, because Paths.get throws a NullPointerException when its first element
	 * is null.
	 */
	private String jobFilesDirectory;
	
	//patterns used when parsing date and date-time parameters
    private static final String datePattern = "yyyyMMdd";
    /**
     * Both patterns are parsed in UTC by evalDateParameter and evalDateTimeParameter. A date is
     * eight digits; a date-time adds a literal T and six time digits, so 8 + 1 + 6 = 15
     * characters.
     */
    private static final String dateTimePattern = "yyyyMMdd'T'HHmmss";

	/**
	 * Full constructor: runs the seven-argument chain, then keeps the engine that getEngine
	 * returns.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, 
			Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation,
			Parameters sessionConfigParameters, Engine engine) {
		this(nuixCase,workstationCase,nuixWindow,nuixUtilities,nuixVersion,runningFromWorkstation,sessionConfigParameters);
		this.engine = engine;
	}

	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, 
			Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation,
			Parameters sessionConfigParameters) {
		// The base constructor creates an empty session collection first; the next line then
		// replaces it with the caller's collection.
		this(nuixCase,workstationCase,nuixWindow,nuixUtilities,nuixVersion,runningFromWorkstation);
		// A null argument is tolerated here, because getSessionConfigParameters and
		// getAllParameters create a fresh collection on demand and the evaluators skip a null one.
		this.sessionConfigParameters = sessionConfigParameters;
	}

	

	/**
	 * Base constructor: stores the Nuix handles and parses the version string. It leaves the
	 * built-in and custom collections null until the initialize methods run.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, 
			Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation) {
		this.nuixCase = nuixCase;
		this.workstationCase = workstationCase;
		this.nuixWindow = nuixWindow;
		this.nuixUtilities = nuixUtilities;
		this.runningFromWorkstation = runningFromWorkstation;
		// From the Workstation the active case is the Workstation case itself. The workstationCase
		// argument is therefore replaced, so both fields reference one object and closeAllTabs
		// goes ahead.
		if (runningFromWorkstation) {
			this.workstationCase = nuixCase;
		}
		// Parsed once here. versionGreaterOrEqualTo compares against this value, and closeAllTabs
		// relies on it for its version check.
		this.nuixVersion = new Version(nuixVersion);
		this.sessionConfigParameters = new Parameters();
		// Fixed install location built from SystemUtils.getProgramFilesDir; nothing in this class
		// checks that the folder exists.
		binariesLocation = SystemUtils.getProgramFilesDir() + "\\Nuix\\Automate\\bin";
	}
	

	
	/**
	 * Copies job, engine and profile values into the built-in collection as static entries under
	 * fixed names. The built-in collection must already exist, because
	 * getExecutionBuiltInParameters does not create it; a later initializeBuiltInParameters call
	 * would replace the collection and drop these values. Each argument may be null on its own,
	 * except that model must be non-null whenever jobModel is, since the job block reads the
	 * engine name and log file from it.
	 */
	public void initializeJobParameters( JobModel jobModel, EngineModel model, ExecutionProfileModel executionProfile) {
		if(jobModel != null) {
			LOGGER.info("Setting job info parameters");
			LOGGER.info("Setting {job_name}: " + jobModel.getName());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_name}", jobModel.getName()));
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_notes}", jobModel.getNotes()));
			LOGGER.info("Setting {job_id}: " + jobModel.getId());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_id}", jobModel.getId()));
			// Derives the short job id through UidUtils from the full job id, and exposes it
			// separately as {job_id_short}.
			String shortId = UidUtils.getShortId(jobModel.getId());
			LOGGER.info("Setting {job_id_short}: " + shortId);
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_id_short}", shortId));
			LOGGER.info("Setting {job_resource_pool_id}: " + jobModel.getResourcePoolId());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_resource_pool_id}", jobModel.getResourcePoolId()));
			LOGGER.info("Setting {job_resource_pool_name}: " + jobModel.getResourcePoolName());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_resource_pool_name}", jobModel.getResourcePoolName()));
			LOGGER.info("Setting {job_execution_profile_id}: " + jobModel.getExecutionProfileId());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_execution_profile_id}", jobModel.getExecutionProfileId()));
			LOGGER.info("Setting {job_execution_profile_name}: " + jobModel.getExecutionProfileName());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_execution_profile_name}", jobModel.getExecutionProfileName()));
			// Stores the enum constant name of the priority rather than any display text.
			LOGGER.info("Setting {job_priority}: " + jobModel.getPriority().name());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_priority}", jobModel.getPriority().name()));
			LOGGER.info("Setting {job_submitted_by}: " +jobModel.getSubmittedBy());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_submitted_by}", jobModel.getSubmittedBy()));
			// Converts the submitted instant to the JVM default time zone; Joda's
			// DateTime.toString then renders it in ISO 8601 with the zone offset.
			LOGGER.info("Setting {job_submitted_date}: " +new DateTime(jobModel.getSubmittedDate()).withZone(DateTimeZone.getDefault()).toString());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_submitted_date}",
					new DateTime(jobModel.getSubmittedDate()).withZone(DateTimeZone.getDefault()).toString()));
			LOGGER.info("Setting {job_engine_id}: " +jobModel.getEngineId());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_engine_id}", jobModel.getEngineId()));
			LOGGER.info("Setting {job_engine_name}: " + model.getName());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_engine_name}", model.getName()));
			LOGGER.info("Setting {job_execution_log}: " + model.getLogFile());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_execution_log}", model.getLogFile()));

			// Broker entries are only created when a remote worker spec exists and asks for remote
			// workers. Otherwise {job_worker_broker_ip} and {job_worker_broker_port} keep whatever
			// the built-in set already held.
			RemoteWorkersSpecModel remoteWorkerSpec = jobModel.getRemoteWorkersSpec();
			if (remoteWorkerSpec !=  null && remoteWorkerSpec.getUseRemoteWorkers()){
				LOGGER.info("Setting WorkerBrokerIp: " + remoteWorkerSpec.getWorkerBrokerIp());
				LOGGER.info("Setting WorkerBrokerPort: " + remoteWorkerSpec.getWorkerBrokerPort());
				LOGGER.info("Setting {job_worker_broker_ip}: " + remoteWorkerSpec.getWorkerBrokerIp());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_worker_broker_ip}", remoteWorkerSpec.getWorkerBrokerIp()));
				LOGGER.info("Setting {job_worker_broker_port}: " + remoteWorkerSpec.getWorkerBrokerPort());
				// The port number is turned into text by string concatenation, because parameter
				// values are strings.
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_worker_broker_port}", "" + remoteWorkerSpec.getWorkerBrokerPort()));
			}

			LOGGER.info("Setting {job_server_name}: " + jobModel.getServerName());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_server_name}", jobModel.getServerName()));
		}
		// Server id comes from the engine model alone, so it is set even when no job model is
		// supplied.
		if(model != null) {
			LOGGER.info("Setting {job_server_id}: " + model.getServerId());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_server_id}",  model.getServerId()));
		}

		if(executionProfile == null){
			LOGGER.warn("Execution profile is null");
		} else {
			// A missing scheduler URL only logs a warning, and {scheduler_url} keeps its previous
			// entry.
			if(executionProfile.getSchedulerUrl() == null){
				LOGGER.warn("Scheduler URL is null");
			}else{
				LOGGER.info("Setting {scheduler_url}: " + executionProfile.getSchedulerUrl());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{scheduler_url}", executionProfile.getSchedulerUrl()));
			}
			if(executionProfile.getWorkerTempFolder() == null){
				LOGGER.warn("Worker Temp Directory is null");
			}else{
				LOGGER.info("workflowLocalWorkersTempFolder");
				this.workflowLocalWorkersTempFolder = executionProfile.getWorkerTempFolder();
			}
		}

		if(executionProfile != null) {
			// Unlike the scheduler URL, the fingerprint is stored without a null check, so the
			// entry may carry a null value.
			LOGGER.info("Setting {scheduler_cert_fingerprint}: " + executionProfile.getSchedulerCertFingeprint());
			this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{scheduler_cert_fingerprint}", executionProfile.getSchedulerCertFingeprint()));
		}
		if(jobModel!=null){
			// Only the parameter name is logged, never the token value; the entry exists only when
			// the job carries a token.
			if(jobModel.getJobApiBearerToken() != null){
				String schedulerApiHeader = jobModel.getJobApiBearerToken();
				LOGGER.info("Setting {job_bearer_token_protected}");
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{job_bearer_token_protected}", schedulerApiHeader));
			}

			// All three matter entries are written only when a matter id exists; the name and
			// reference may still be null at that point. The client block below follows the same
			// rule.
			if(jobModel.getMatterId() != null){
				LOGGER.info("Setting {matter_id}: " + jobModel.getMatterId());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{matter_id}", jobModel.getMatterId()));
				LOGGER.info("Setting {matter_name}: " + jobModel.getMatterName());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{matter_name}", jobModel.getMatterName()));
				LOGGER.info("Setting {matter_reference}: " + jobModel.getMatterReference());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{matter_reference}", jobModel.getMatterReference()));
			}
			if(jobModel.getClientId() != null){
				LOGGER.info("Setting {client_id}: " + jobModel.getClientId());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{client_id}", jobModel.getClientId()));
				LOGGER.info("Setting {client_name}: " + jobModel.getClientName());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{client_name}", jobModel.getClientName()));
				LOGGER.info("Setting {client_reference}: " + jobModel.getClientReference());
				this.getExecutionBuiltInParameters().put(new PreDefinedStaticParameter("{client_reference}", jobModel.getClientReference()));
			}
		}
	}
	
	/**
	 * Writes the client, matter and resource pool values into the case notes store under
	 * automate_* keys. Each pair sits in its own try because evalParametersIfSet throws when a
	 * placeholder stays unresolved, and that throw skips the rest of the pair. For example, with
	 * no {client_name} neither client note is written, while the matter notes still are.
	 */
	public void trackCaseCreated(){
		if(nuixCase!=null){
			CaseNotesStore notesStore = nuixCase.getCaseNotesStore();
			try{
				notesStore.addNote("automate_client_name","nuix", evalParametersIfSet("{client_name}",null));
				notesStore.addNote("automate_client_id","nuix", evalParametersIfSet("{client_id}",null));
			}catch (ParameterException e){	}
			try{
				notesStore.addNote("automate_matter_name", "nuix", evalParametersIfSet("{matter_name}",null));
				notesStore.addNote("automate_matter_id", "nuix", evalParametersIfSet("{matter_id}",null));
			}catch (ParameterException e){	}
			try{
				notesStore.addNote("automate_resource_pool_name","nuix", evalParametersIfSet("{job_resource_pool_name}",null));
				notesStore.addNote("automate_resource_pool_id","nuix", evalParametersIfSet("{job_resource_pool_id}",null));
			}catch (ParameterException e){	}
		}
	}
	
	/**
	 * Runs two flag searches whose text embeds the licence session id and the session's class
	 * simple name; the search results are not kept. Nothing happens without both a case and a
	 * licence session.
	 */
	public void trackCaseSession(){
		if(nuixCase!=null){
			if (licenceSession!=null){
				try{
					nuixCase.searchUnsorted("flag:Automate_Session_Start_"+licenceSession.getId());
					nuixCase.searchUnsorted("flag:Automate_Session_Type_"+licenceSession.getClass().getSimpleName());
				}catch (IOException e){
					// A failed search is logged as a warning so that the workflow carries on.
					LOGGER.warn("Cannot record session start",e);
				}
			}
		}
	}
	
	/**
	 * Runs the end-of-session flag search before closing, since the case cannot be searched once
	 * closed. The nuixCase field still references the closed case afterwards.
	 */
	public void closeNuixCase(){
		if(nuixCase!=null){
			if (licenceSession!=null){
				try{
					nuixCase.searchUnsorted("flag:Automate_Session_End_"+licenceSession.getId());
				}catch (IOException e){
					LOGGER.warn("Cannot record session end",e);
				}
			}
			nuixCase.close();
		}
	}
	
	public void setJobFilesDirectory(String jobFilesDirectory) {
		this.jobFilesDirectory = jobFilesDirectory;
	}

	public Path getJobFilesDirectory(String jobId){
		// Joins the base folder and job id, e.g. base "/jobs" and id "abc" give "/jobs/abc".
		return Paths.get(this.jobFilesDirectory,jobId);
	}
	
	public Engine getEngine() {
		return engine;
	}

	/**
	 * Unlike the other two getters this one does not create the collection, so it returns null
	 * until initializeBuiltInParameters or getAllParameters has run.
	 */
	public Parameters getExecutionBuiltInParameters() {
		return executionBuiltInParameters;
	}

	public Parameters getExecutionCustomParameters() {
		// Created lazily so callers can add custom values before initializeDynamicParameters has
		// ever run.
		if (executionCustomParameters == null) {
			executionCustomParameters = new Parameters();
		}
		return executionCustomParameters;
	}

	public Parameters getSessionConfigParameters() {
		if (sessionConfigParameters == null) {
			sessionConfigParameters = new Parameters();
		}
		return sessionConfigParameters;
	}

	public boolean checkIfBuiltInParameter(String parameterName) {
		// Exact, case-sensitive match on the braced name: "{case_name}" is built in, while
		// "case_name" or "{Case_Name}" is not.
		return builtInParameters.contains(parameterName);
	}

	public Set<String> getExecutionStateDynamicParameterNames() {
		// A TreeSet gives alphabetical order. In this class only {workflow_log}, {workflow_status}
		// and {workflow_status_html} are registered as execution-state entries; the loop needs the
		// built-in collection to be initialized.
		SortedSet<String> parameterNames = new TreeSet<String>();
		for (Parameter p : executionBuiltInParameters.getParameters()) {
			if (p instanceof ExecutionStateDynamicParameter) {
				parameterNames.add(p.getName());
			}
		}
		return parameterNames;
	}
	
	public Set<String> getParameterNames() {
		// Union of the three collections, sorted, with names present in more than one collection
		// listed once. The built-in collection must already exist, while the other two may be
		// null.
		SortedSet<String> parameterNames = new TreeSet<String>();
		parameterNames.addAll(executionBuiltInParameters.getNames());
		if(executionCustomParameters!=null)
			parameterNames.addAll(executionCustomParameters.getNames());
		if(sessionConfigParameters!=null)
			parameterNames.addAll(sessionConfigParameters.getNames());
		return parameterNames;
	}

	/**
	 * Builds a merged copy in which the first entry for a name wins: built-in, then custom, then
	 * session, so a session value cannot hide a built-in of the same name. As a side effect it
	 * creates any missing collection; a built-in collection created here holds only the listed
	 * names, with none of the computed entries.
	 */
	public Parameters getAllParameters() {
		Parameters parameters = new Parameters();
		
		if (executionBuiltInParameters == null) {
			executionBuiltInParameters = new Parameters(builtInParameters);
		}
		for (Parameter p : executionBuiltInParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		
		if (executionCustomParameters == null) { 
			executionCustomParameters = new Parameters();
		}
		for (Parameter p : executionCustomParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		
		if (sessionConfigParameters == null) {
			sessionConfigParameters = new Parameters();
		}
		for (Parameter p : sessionConfigParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		
		return parameters;
	}

	public Version getVersion() {
		// Taken from the implementation version in the manifest of the jar that holds this class.
		String implementationVersion = this.getClass().getPackage().getImplementationVersion();
		return new Version(implementationVersion);
	}

	public File getReportTemplate() {
		// Resolves to .automate/Templates/ under the user's home folder, with "Report Template v"
		// followed by this build's major.minor string and ".xlsx". The file may not exist.
		File templateFile = new File( System.getProperty("user.home") + "/.automate/Templates/Report Template v" + getVersion().toMajorMinorString() + ".xlsx" );
		return templateFile;
	}

	/**
	 * Rebuilds the built-in collection from the listed names, then puts computed, undefined and
	 * static entries over them. Any job values already added are lost, so call this before
	 * initializeJobParameters. Dynamic entries compute their value each time they are read, so
	 * results track the current case, clock and workflow state.
	 */
	public void initializeBuiltInParameters() {
		// Initialize static built-in parameters
		executionBuiltInParameters = new Parameters(builtInParameters);

		// Server Name
		executionBuiltInParameters.put(new DynamicParameter("{server_name}", "The name of the current server") {
			@Override
			public String getProtectedValue() throws ParameterException {
				try {
					// Reads the local host name on every evaluation; if the host cannot be
					// resolved, the value is an empty string rather than an error.
					return InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					return "";
				}
			}
		});

		// Server Name with FQDN
		executionBuiltInParameters.put(new DynamicParameter("{server_fqdn}", "The fully qualified domain name (FQDN) of the current server") {
			@Override
			public String getProtectedValue() throws ParameterException {
				try {
					// Same as {server_name}, but uses the canonical name lookup and falls back to
					// an empty string in the same way.
					return InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					return "";
				}
			}
		});
		
		
		// Dynamic parameters: evaluated on read
		// Let's initialize the set of dynamic parameters
		executionBuiltInParameters.put(new DynamicParameter("{case_name}", "The name of the current Nuix case") {
			@Override
			public String getProtectedValue() throws ParameterException {
				// Without an open case, the name falls back to {last_case_name}. That fallback is
				// evaluated with undefined entries ignored, so an unset value comes back as the
				// literal placeholder, which the next check detects. The nested call passes a null
				// operation, which also resets currentOperation.
				if (nuixCase == null) {					
					String lastCaseName = evalParameters("{last_case_name}",null,true);
					if (lastCaseName.equals("{last_case_name}") == false) {						
						return lastCaseName;
					}
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", this.getName()));
				}
				return nuixCase.getName();
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{case_folder}", "The folder in which the previously used Nuix case resides") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if (nuixCase == null)
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", this.getName()));
				return nuixCase.getLocation().getAbsolutePath();
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{case_prefix}", "The first 5 letters of the current Nuix case, in uppercase") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if (nuixCase == null)
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", this.getName()));
				// Uppercases first and then drops every character outside A to Z, so digits,
				// spaces and accented letters vanish. For example "my-case 2" becomes "MYCASE",
				// then "MYCAS" after the five-character cut. A name with no ASCII letters, such as
				// "123", gives "" and falls back to "DOC".
				String casePrefix = nuixCase.getName().toUpperCase().replaceAll("[^A-Za-z]", "");
				casePrefix = casePrefix.substring(0,Math.min(casePrefix.length(), 5));
				if(casePrefix.length() == 0 )
					casePrefix = "DOC";
				return casePrefix;
			}
		});
		// Registered as undefined entries carrying a localized error text until an operation
		// supplies a real value.
		executionBuiltInParameters.put(new UndefinedParameter("{previous_case_folder}", "The folder in which the current Nuix case resides", iu.getString("Parameters.Error.NoCase")));
		executionBuiltInParameters.put(new UndefinedParameter("{first_case_folder}", "The folder in which the first Nuix used case resides", iu.getString("Parameters.Error.NoCase")));
		executionBuiltInParameters.put(new DynamicParameter("{date_time_local}", "The current local date and time") {
			@Override
			public String getProtectedValue() {
				// Every current-time entry below passes the current instant in UTC to
				// FormattingUtils, which picks the layout for each parameter.
				return FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_local}", "The current local date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalDateString(DateTime.now(DateTimeZone.UTC));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{date_time}", "The current date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{date_time_epoch}", "The current date and time as epoch millis") {
			@Override
			public String getProtectedValue() {
				// Raw system clock millis, not formatted and not tied to any time zone.
				return String.valueOf(System.currentTimeMillis());
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{random_guid}", "Randomly generated GUID") {
			@Override
			public String getProtectedValue() {
				// A new value is generated on each read. Within one pass, though,
				// evalParametersSingleStep reads the value once and replaces every occurrence, so
				// "{random_guid}-{random_guid}" gets the same GUID on both sides.
				return UidUtils.getRandom();
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date}", "The current date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC));
			}
		});	
		
		executionBuiltInParameters.put(new DynamicParameter("{time}", "The current time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});	
		
		executionBuiltInParameters.put(new DynamicParameter("{date_time_spreadsheet}", "The current date and time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{date_spreadsheet}", "The current date in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateString(DateTime.now(DateTimeZone.UTC));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{time_spreadsheet}", "The current time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});
		
		
		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_local}", "The start local date and time") {
			@Override
			public String getProtectedValue() {
				// The start entries format the workflow's start epoch, wrapped in a Joda DateTime
				// in the JVM default zone. They throw a NullPointerException if workflowExecution
				// has not been set.
				return FormattingUtils.dateTimeToLocalString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_local}", "The start local date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
				
		executionBuiltInParameters.put(new DynamicParameter("{start_date_time}", "The start date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_epoch}", "The start date and time as epoch millis") {
			@Override
			public String getProtectedValue() {
				// Start time as raw epoch millis, without formatting.
				return String.valueOf(workflowExecution.getStartEpoch());
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date}", "The start date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});	
		
		executionBuiltInParameters.put(new DynamicParameter("{start_time}", "The start time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_spreadsheet}", "The start date and time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{start_date_spreadsheet}", "The start date in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{start_time_spreadsheet}", "The start time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		// These entries receive this context so that they can compute their values from it when
		// read.
		executionBuiltInParameters.put(new LastBatchLoadGuidParameter("{last_batch_load_guid}","The GUID of the last batch of data loaded",this));
		executionBuiltInParameters.put(new LastBatchLoadDateParameter("{last_batch_load_date}","The date of the last batch of data load",this));
		executionBuiltInParameters.put(new LastBatchLoadDateTimeParameter("{last_batch_load_date_time}","The date and time of the last batch of data load",this));
		executionBuiltInParameters.put(new LastBatchLoadDateTimeLocalParameter("{last_batch_load_date_time_local}","The date and time of the last batch of data load in local format",this));
		executionBuiltInParameters.put(new LastEvidenceGuidParameter("{last_evidence_guid}","The GUID of the last evidence container loaded",this));
		executionBuiltInParameters.put(new LastEvidenceNameParameter("{last_evidence_name}","The name of the last evidence container loaded",this));
		executionBuiltInParameters.put(new DynamicParameter("{operation_name}","The name of the current operation") {
			@Override
			public String getProtectedValue() {
				// Fallback text when no operation is attached; currentOperation is set by each
				// evalParametersSingleStep call.
				if (currentOperation == null) return "Undefined Operation";
				return currentOperation.getOperationName();
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{operation_position}","The position of the current operation in the workflow") {
			@Override
			public String getProtectedValue() {
				if (currentOperation == null) {return "0";}
				// One-based index found by reference identity in the workflow's operation list;
				// for example the third operation gives "3". It returns "0" when no operation is
				// current or the operation is not in the list.
				int position = 1; // Start count at 1 so that we get nice number to reference
				for (Operation operation : workflowExecution.getWorkflow().getOperations()) {
					if (currentOperation == operation) { return String.valueOf(position); }
					position++;
				}
			return "0"; // Did not find position
			}
		});

		// Dynamic parameters: captured at runtime
		executionBuiltInParameters.put(new LastItemSetNameParameter("{last_item_set_name}","The name of the last item-set used",this));
		executionBuiltInParameters.put(new LastItemSetBatchParameter("{last_item_set_batch}","The name and batch of the last item-set used",this));
		executionBuiltInParameters.put(new LastItemSetOriginalsBatchParameter("{last_item_set_originals_batch}","The name and original batch of the last item-set used",this));
		executionBuiltInParameters.put(new LastItemSetDuplicatesBatchParameter("{last_item_set_duplicates_batch}","The name and duplicate batch of the last item-set used",this));
		executionBuiltInParameters.put(new LastProductionSetNameParameter("{last_production_set_name}","The name of the last production set created in the case",this));
		
		// Export and report entries start as undefined, each with its own localized error text,
		// until an operation records a value.
		executionBuiltInParameters.put(new UndefinedParameter("{last_export_folder}", "The folder to which the last export was performed", iu.getString("Parameters.Error.NoExport")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_metadata_export_file}","The full path to the last metadata export generated", iu.getString("Parameters.Error.NoMetadata")));
		executionBuiltInParameters.put(new UndefinedParameter("{export_production_set_name}", "The name of the last production set exported", iu.getString("Parameters.Error.NoProductionSet")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_report_file}", "The full path of the last report generated", iu.getString("Parameters.Error.NoReport")));
		
		
		// Dynamic parameters: on demand
		executionBuiltInParameters.put(new DynamicParameter("{workflow_name}", "The name of the current workflow") {
			@Override
			public String getProtectedValue() {
				// Reads through workflowExecution on every evaluation, so it requires that field
				// to be set.
				return workflowExecution.getWorkflow().getName();
			}
		});
		
		// Execution-state entry; evalParameters holds this name back and inserts its value only
		// after substitution has finished, so placeholder-like text inside the log is never
		// expanded.
		executionBuiltInParameters.put(new ExecutionStateDynamicParameter("{workflow_log}", "The text log of the current workflow") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getExecutionLog();
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{workflow_state}", "The execution state of the current workflow") {
			@Override
			public String getProtectedValue() {
				// Uses the state's toString, so the text follows that type's string form.
				return workflowExecution.getExecutionState().toString();
			}
		});
		
		executionBuiltInParameters.put(new ExecutionStateDynamicParameter("{workflow_status}", "The execution status of the current workflow in text format") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getWorkflowStatusText();
			}
		});

		// Both logo names produce the same h1 heading with a flex div around the word "Automate",
		// followed by a newline.
		executionBuiltInParameters.put(new DynamicParameter("{automate_logo_html}", "Automate logo in <h1> HTML tag with image") {
			@Override
			public String getProtectedValue() {
				StringBuilder sb = new StringBuilder();
				sb.append("<h1>")
						.append("<div style=\"display: flex; align-items: center;\">")
						.append("Automate")
						.append("</div>")
						.append("</h1>\n");
				return sb.toString();
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{rampiva_logo_html}", "Automate logo in <h1> HTML tag with image") {
			@Override
			public String getProtectedValue() {
				StringBuilder sb = new StringBuilder();
				sb.append("<h1>")
						.append("<div style=\"display: flex; align-items: center;\">")
						.append("Automate")
						.append("</div>")
						.append("</h1>\n");
				return sb.toString();
			}
		});

		// Static CSS for the workflow-status table classes used in HTML status output; the final
		// constructor argument is the short label "Simple HTML style".
		executionBuiltInParameters.put(new PreDefinedStaticParameter("{simple_style_html}", "table.workflow-status {\n" +
                "    font-family: arial, sans-serif;\n" +
                "    border-collapse: collapse;\n" +
                "    width: 100%;\n" +
                "}\n" +
				"\n" +
				"th.workflow-status-operation {\n" +
				"\twidth:15%;\n" +
				"}\n" +
				"th.workflow-status-text {\n" +
				"\twidth:15%;\n" +
				"}\n" +
				"th.workflow-status-icon {\n" +
				"\twidth:16px;\n" +
				"}\n" +
				"th.workflow-status-index {\n" +
				"\twidth:16px;\n" +
				"}\n" +
				"\n" +
                ".workflow-status td, .workflow-status th {\n" +
                "    border: 1px solid #dddddd;\n" +
                "    text-align: left;\n" +
                "    padding: 8px;\n" +
                "}\n" +
				"\n" +
				".workflow-status td.workflow-status-inprogress{\n" +
				"\tfont-weight: bold;\n" +
				"}\n" +
				"\n" +
				".workflow-status td.workflow-status-complete-with-warnings{\n" +
				"\tfont-weight: bold;\n" +
                "    color: red;\n" +
				"}\n" +
				"\n" +
                ".workflow-status tr:nth-child(even) {\n" +
                "    background-color: #e6ecf2;\n" +
                "}",
                "Simple HTML style") {
		});

		// Held back from expansion in the same way as {workflow_status}: its HTML is inserted
		// after the substitution loop ends.
		executionBuiltInParameters.put(new ExecutionStateDynamicParameter("{workflow_status_html}", "The execution status of the current workflow in HTML format") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getWorkflowStatusHtml();
			}
		});
				
		// Script result entries start as undefined with the localized no-script text.
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_output}", "The output of the last script",iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_error}", "The error of the last script",iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_return_value}", "The return value of the last script",iu.getString("Parameters.Error.NoScript")));
		
		//Relativity parameters
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_name}", "The relativity client name") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_id}", "The relativity client artifact ID") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_created}", "Was the relativity client created") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_name}", "The relativity matter name") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_id}", "The relativity matter artifact ID") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_created}", "Was the relativity matter created") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
	}
	
	/**
	 * Compares the running Nuix version with the required one; a running version equal to "7.0.0"
	 * gives compareTo 0, which counts as satisfied.
	 */
	public boolean versionGreaterOrEqualTo(String requiredNuixVersion){
		int requiredVersionSatisfied = nuixVersion.compareTo(new Version(requiredNuixVersion));
		return requiredVersionSatisfied >= 0;
	}

	/**
	 * Same test as the String overload, for a Version the caller has already parsed.
	 */
	public boolean versionGreaterOrEqualTo(Version requiredNuixVersion){
		int requiredVersionSatisfied = nuixVersion.compareTo(requiredNuixVersion);
		return requiredVersionSatisfied >= 0;
	}
	
	public boolean closeAllTabs(){
		// Reference comparison: it only passes when both fields point at the same case, as the
		// constructor arranges for Workstation runs.
		if(nuixCase != workstationCase){
			LOGGER.info("Workflow not ran in Workstation case, skipping closing tabs");
			return false;
		}
		if(nuixWindow != null){
			LOGGER.info("Closing all tabs");
			try{
				// Versions below 7.0.0 return false before any tab call is made.
				if(!this.versionGreaterOrEqualTo("7.0.0"))
					return false;
				nuixWindow.closeAllTabs();
			}catch(NoSuchMethodError ex){
				LOGGER.error("Cannot close tabs", ex);
				return false;
			}catch(Exception ex){
				LOGGER.error("Cannot close tabs", ex);
				return false;
			}			
			return true;
		}
		LOGGER.warn("Nuix window is null");
		return false;
	}

	public boolean openTab(){
		// Unlike closeAllTabs, this decision is made from the workflowExecutedInWorkstationCase
		// flag.
		if(!workflowExecutedInWorkstationCase){
			LOGGER.info("Workflow  not ran in Workstation case, skipping opening tab");
			return false;
		}
		if(nuixWindow != null){
			Map<String, String> openTabOptions = new HashMap<String, String>();
			// Opens a workbench tab with an empty search. A null window returns false without
			// logging anything.
			openTabOptions.put("search","");
			try{
				nuixWindow.openTab("workbench", openTabOptions);
			}catch(NoSuchMethodError ex){
				LOGGER.error("Cannot open tabs", ex);
				return false;
			}catch(Exception ex){
				LOGGER.error("Cannot open tabs", ex);
				return false;
			}
			return true;				
		}
		return false;
	}

	public void initializeDynamicParameters() {
		// Discards all custom values from earlier operations and starts with an empty collection.
		executionCustomParameters = new Parameters();
	}

	/**
	 * Exact-name lookup with no substitution inside text. It tries built-in, then session, then
	 * custom entries, returns the first display value found, and throws when no collection has the
	 * name.
	 */
	public String evalParameterUserPrintableValue(String parameterName) throws ParameterException {
		if (executionBuiltInParameters != null) {
			Parameter parameter = executionBuiltInParameters.get(parameterName);
			if (parameter != null)
				return parameter.getUserDisplayableValue();
		}
		
		if (sessionConfigParameters != null) {
			Parameter parameter = sessionConfigParameters.get(parameterName);
			if (parameter != null)
				return parameter.getUserDisplayableValue();
		}
		
		if (executionCustomParameters != null) {
			Parameter parameter = executionCustomParameters.get(parameterName);
			if (parameter != null)
				return parameter.getUserDisplayableValue();
		}
		
		throw new ParameterException("Parameter " + parameterName + " not defined");
	}

	public String evalProtectedParameterIfSet(String originalString) throws ParameterException {
		// Null is treated as "". An unchanged result means no entry matched, which is reported as
		// an exception instead of returning the name.
		if (originalString == null) originalString = "";
		String result = evalProtectedParameter(originalString);
		if (originalString.equals(result)) {
			throw new ParameterException("Parameter not set");
		}
		return result;
	}

	/**
	 * Exact-name lookup returning the protected value, with precedence built-in, then session,
	 * then custom. This differs from substitution, where custom entries are applied before session
	 * ones. An unknown name is returned unchanged, and callers detect that by comparison.
	 */
	public String evalProtectedParameter(String parameterName) throws ParameterException {
		if (executionBuiltInParameters != null) {
			Parameter parameter = executionBuiltInParameters.get(parameterName);
			if (parameter != null)
				return parameter.getProtectedValue();
		}
		
		if (sessionConfigParameters != null) {
			Parameter parameter = sessionConfigParameters.get(parameterName);
			if (parameter != null)
				return parameter.getProtectedValue();
		}
		
		if (executionCustomParameters != null) {
			Parameter parameter = executionCustomParameters.get(parameterName);
			if (parameter != null)
				return parameter.getProtectedValue();
		}
		
		return parameterName;
	}

	//Reference to the last evaluated worflow operation Ex: {operation_name}
	public String evalParametersIfSet(String originalString, Operation operation) throws ParameterException {
		// Undefined entries are ignored during evaluation, so the only failure signal is text left
		// unchanged. For example "{matter_id}" without a matter stays "{matter_id}" and raises
		// "not set". Text with no placeholders at all also counts as not set.
		if (originalString == null) originalString = "";
		String result = evalParameters(originalString, operation, true);
		if (originalString.equals(result)) {
			throw new ParameterException("Parameter " + originalString + " not set");
		}
		return result;
	}

	public String evalParametersTrim(String originalString, Operation operation) throws ParameterException {
		// Evaluates with undefined entries raising errors, then trims the whitespace at both ends
		// of the result.
		return evalParameters(originalString, operation).trim();
	}
	
	
	public String evalParameters(String originalString, Operation operation) throws ParameterException {
		// Strict form: a not-defined built-in entry throws instead of being left in place.
		if (originalString == null) originalString = "";
		return evalParameters(originalString, operation, false);
	}

	public String evalProtectedStringParameter(String originalString, Operation operation) throws ParameterException {
		// Looks up the whole string as one exact name and returns null when nothing matched.
		String result;
		result = evalProtectedParameter(originalString);
		if (result.equals(originalString)) {
			return null;
		} else {
			return result;
		}
	}
	
	/**
	 * Returns null whenever evaluation changes nothing. That covers an unresolved placeholder, but
	 * also plain text with no placeholders: "abc" gives null, while "{x}" set to "abc" gives
	 * "abc".
	 */
	public String evalStringParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			return result;
		}
	}
	
	
	public DateTime evalDateTimeParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			// Parsed in UTC using the date-time pattern. DateFormat.parse(String) may leave
			// trailing text unread, and a malformed value becomes a ParameterException.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimePattern);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return new DateTime(simpleDateFormat.parse(result));
			} catch (ParseException e) {
				throw new ParameterException(e);
			}
			
		}
	}

	public DateTime evalDateParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			// Same flow as evalDateTimeParameter, but with the eight-digit date pattern, so the
			// result is midnight UTC of that day.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return new DateTime(simpleDateFormat.parse(result));
			} catch (ParseException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Null when nothing was substituted, even for a literal "42". A placeholder that evaluates to
	 * "42" gives 42, while "4.5" or " 42" fails parsing and raises ParameterException.
	 */
	public Integer evalIntParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			try {
				return Integer.parseInt(result);
			} catch(NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Same null rule as the integer form; parsing uses Double.parseDouble.
	 */
	public Double evalDoubleParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			try {
				return Double.parseDouble(result);
			} catch(NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Same null rule as the integer form; the long range allows values beyond int, for example
	 * epoch millis from {date_time_epoch}.
	 */
	public Long evalLongParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			try {
				return Long.parseLong(result);
			} catch(NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	
	public Boolean evalBooleanParameter(String originalString, Operation operation) throws ParameterException {
		String result;
		result = evalParameters(originalString, operation, true);
		if (result.equals(originalString)) {
			return null;
		} else {
			// Accepts true/yes/y and false/no/n, in any case. Any other text, including an empty
			// string, raises a localized parse error naming the original text and the value.
			if (result.equalsIgnoreCase("true") || result.equalsIgnoreCase("yes") || result.equalsIgnoreCase("y")) {
				return true;
			} else if (result.equalsIgnoreCase("false") || result.equalsIgnoreCase("no") || result.equalsIgnoreCase("n")) {
				return false;
			} else {
				String errorMessage = iu.getFormattedString("Parameters.Error.CannotParse",originalString, result, "boolean");
				throw new ParameterException(errorMessage);
			}
		}
	}

	/**
	 * Turns one value into a list. Text that starts with "[" and ends with "]" is parsed as a JSON
	 * array, keeping only the string elements, trimmed: ["a ", 3, "b"] gives [a, b], and [] gives
	 * an empty list. If parsing fails, the whole trimmed text becomes the single element. Any
	 * evaluation error is logged and the list built so far is returned, usually empty.
	 */
	public List<String> evalOneOrManyStringParameter(String originalString, Operation operation)  {
		List<String> strings = new ArrayList<>();

		try{
			String evaluatedString = evalParameters(originalString, operation);
			boolean addInitial = true;


			//the evaluated string may look like a json array
			if(evaluatedString.startsWith("[") && evaluatedString.endsWith("]")){
				//try to parse it as a json array
				try{
					for (Object element:SerializationUtils.fromJson(evaluatedString,Collection.class)) {
						if(element instanceof String){
							strings.add(((String)element).trim());
						}
					}
					// Reached only after the array parsed, so the raw text is not added as well.
					addInitial = false;
				}catch (Exception ex){

				}
			}
			if(addInitial){
				strings.add(evaluatedString.trim());
			}
		}catch (Exception e){
			LOGGER.error("Error normalizing parameter " + originalString,e );
		}

		return strings;
	}

	public <T> T evalJsonParameter(String parameterName, Class<T> clazz, Operation operation)  {
		try{
			String json = evalParameters(parameterName,operation);

			// An unchanged result means nothing was substituted, so no JSON is parsed and null is
			// returned.
			if(parameterName.equals(json)) return null;

			// Deserialization errors, like evaluation errors, are logged and give null, so callers
			// cannot tell failure from an unset value.
			return SerializationUtils.fromJson(json, clazz);
		}catch (Exception e){
			LOGGER.error("Failed to evaluate json parameter " + parameterName ,e );
		}
		return null;
	}

	/**
	 * Defaults unmask to true, so values are substituted in their unmasked form.
	 */
	public String evalParameters(String originalString, Operation operation, boolean ignoreUndefinedParameters) throws ParameterException {
		return evalParameters(originalString, operation, ignoreUndefinedParameters, true);
	}

	/**
	 * Main expansion loop. Each pass runs evalParametersSingleStep, and substitution stops once a
	 * pass changes nothing, which lets values that contain further placeholders resolve over later
	 * passes. If the text still changes after MAX_PARAMETER_NESTING passes, for example "{a}"
	 * whose value is "{a}1" and which grows every pass, RecursiveParameterException is raised.
	 * Errors other than ParameterException are wrapped in one.
	 */
	public String evalParameters(String originalString, Operation operation, boolean ignoreUndefinedParameters, boolean unmask) throws ParameterException {
		try {
			if (originalString == null) originalString = "";
			String result = originalString;
			
			//hold back these values so their content is not evaluated as parameters
			result = result.replace("{call_api_response_body}","{AUTOMATETEMP_call_api_response_body}");
			result = result.replace("{workflow_log}","{AUTOMATETEMP_workflow_log}");
			result = result.replace("{workflow_status}","{AUTOMATETEMP_workflow_status}");
			result = result.replace("{workflow_status_html}","{AUTOMATETEMP_workflow_status_html}");

			boolean recursiveParameter = true;
			for (int count = 0; count < MAX_PARAMETER_NESTING; count++) {
				String unpacked = evalParametersSingleStep(result, operation, ignoreUndefinedParameters, unmask);
				// A null step result cannot arise from the non-null text passed in; it is treated
				// like a stable result and ends the loop.
				if (unpacked == null) {
					recursiveParameter = false;
					break;
				}
				if (result.equals(unpacked)) {
					recursiveParameter = false;
					break;
				}
				result = unpacked;
			}

			if (recursiveParameter) {
				LOGGER.error("Recursive parameter detected in string: `" + originalString + "`.\nReached eval string: `" + result + "`");
				throw new RecursiveParameterException("Recursive parameter detected in string: " + originalString);
			}
			
			//substitute the held-back values
			if(result.contains("{AUTOMATETEMP_call_api_response_body}"))
				result = result.replace("{AUTOMATETEMP_call_api_response_body}",executionBuiltInParameters.get("{call_api_response_body}").getValue());
			if(result.contains("{AUTOMATETEMP_workflow_log}"))
				result = result.replace("{AUTOMATETEMP_workflow_log}",executionBuiltInParameters.get("{workflow_log}").getValue());
			if(result.contains("{AUTOMATETEMP_workflow_status}"))
				result = result.replace("{AUTOMATETEMP_workflow_status}",executionBuiltInParameters.get("{workflow_status}").getValue());
			if(result.contains("{AUTOMATETEMP_workflow_status_html}"))
				result = result.replace("{AUTOMATETEMP_workflow_status_html}",executionBuiltInParameters.get("{workflow_status_html}").getValue());

			
			// Logs only when something was substituted, and only if debug logging is on.
			if (result.equals(originalString) == false) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Evaluated '" + originalString + "' to '" + result + "'");
				}
			}
			return result;
		} catch(ParameterException e) {
			throw e;
		} catch(Exception e) {
			throw new ParameterException(e);
		}
	}
	
	
	
	/**
	 * One substitution pass over all three collections: built-in, then custom, then session. Each
	 * entry's value is read at most once per pass and replaces every occurrence of its name, so a
	 * value inserted by an earlier entry can already be expanded by a later one in the same pass.
	 * A name with "_userprintable" inserted before the closing brace is replaced with the entry's
	 * display value.
	 */
	public String evalParametersSingleStep(String originalString, Operation currentOperation, boolean ignoreUndefinedParameters, boolean unmask) throws ParameterException {
		// Sets the shared field that {operation_name} and {operation_position} read, so those
		// entries report the operation passed in here.
		this.currentOperation = currentOperation;
		String result = originalString;
		// Rewrites a batch-load-guid query that uses the evidence GUID so that it uses the batch
		// load GUID instead.
		if (result!=null)
			result = result.replace("batch-load-guid:{last_evidence_guid}","batch-load-guid:{last_batch_load_guid}");
		if (executionBuiltInParameters != null) {
			for (Parameter parameter : executionBuiltInParameters.getParameters()) {
				if (result != null) {
					if (result.contains(parameter.getName())) {
						try {
							String parameterValue = parameter.getValue(unmask);						
							// A null value becomes "", so the placeholder is removed rather than
							// left in the text.
							if (parameterValue == null) parameterValue = "";
							if (result.equals(parameter.getName())) {
								result = parameterValue;
							} else {
								result = result.replace(parameter.getName(), parameterValue);
							}
						} catch (ParameterNotDefinedException e) {
							if (! ignoreUndefinedParameters)
								throw e;
						}						
					}
				}
				// For example {case_name} becomes {case_name_userprintable}. Failures on this form
				// are only logged and never abort evaluation.
				String userPrintableParameterName = parameter.getName().replace("}", "_userprintable}");
				if (result != null) {
					if (result.contains(userPrintableParameterName)) {
						try { 
							String parameterValue = parameter.getUserDisplayableValue(unmask);
							if (parameterValue == null) parameterValue = "";
							if (result.equals(userPrintableParameterName)) {
								result = parameterValue;
							} else {
								result = result.replace(userPrintableParameterName, parameterValue);
							}
						} catch (Exception e) {
							LOGGER.warn("Cannot resolve parameter " + userPrintableParameterName,e);
						}
					}
				}
			}
		}
		if (executionCustomParameters != null) {
			for (Parameter parameter : executionCustomParameters.getParameters()) {
				if (result != null) {
					if (result.contains(parameter.getName())) {
						// Custom and session entries have no not-defined handling, so their
						// exceptions always propagate, whatever ignoreUndefinedParameters says.
						String parameterValue = parameter.getValue(unmask);
						if (parameterValue == null) parameterValue = "";
						result = result.replace(parameter.getName(), parameterValue);
					}
				}
				String userPrintableParameterName = parameter.getName().replace("}", "_userprintable}");
				if (result != null) {
					if (result.contains(userPrintableParameterName)) {
						try {
							// Custom and session display values are read without the unmask flag,
							// unlike the built-in loop above.
							String parameterValue = parameter.getUserDisplayableValue();
							if (parameterValue == null) parameterValue = "";
							result = result.replace(userPrintableParameterName, parameterValue);
						} catch (Exception e) {
							LOGGER.warn("Cannot resolve parameter " + userPrintableParameterName,e);
						}
					}
				}
			}
		}
		
		if (sessionConfigParameters != null) {
			for (Parameter parameter : sessionConfigParameters.getParameters()) {
				if (result != null) {
					if (result.contains(parameter.getName())) {
						String parameterValue = parameter.getValue(unmask);
						if (parameterValue == null) parameterValue = "";
						result = result.replace(parameter.getName(), parameterValue);
					}
				}
				String userPrintableParameterName = parameter.getName().replace("}", "_userprintable}");
				if (result != null) {
					if (result.contains(userPrintableParameterName)) {
						try {
							String parameterValue = parameter.getUserDisplayableValue();
							if (parameterValue == null) parameterValue = "";
							result = result.replace(userPrintableParameterName, parameterValue);
						} catch (Exception e) {
							LOGGER.warn("Cannot resolve parameter " + userPrintableParameterName,e);
						}
					}
				}
			}
		}
		
		return result;
	}



	/**
	 * Checks the module against the licence info from getDeployedLicenceInfo. An IOException there
	 * becomes a LicenceValidationException, and LicenceUtils raises one itself when the module is
	 * not licensed.
	 */
	public void assertModuleLicensed(ModuleType moduleType) throws LicenceValidationException {
		LicenceUtils licenceUtils = new LicenceUtils();
		try{
			licenceUtils.setLicenceInfo(getDeployedLicenceInfo());
		}catch (IOException e){
			throw new LicenceValidationException("Cannot validate license");
		}
		licenceUtils.assertModuleLicensed(moduleType,false);
	}

	/**
	 * Returns the licence info set on this context; otherwise the deployed licence,
	 * and if there is none, the deployed licence info.
	 */
	public LicenceInfo getDeployedLicenceInfo() throws IOException{
		LicenceInfo licenceInfo;
		// A licence info already set on this context wins, and the deployed licence is not read at
		// all in that case.
		if (this.licenceInfo != null){
			licenceInfo = this.licenceInfo;
		}else{
			LicenceFactory licenceFactory = LicenceFactory.getInstance();
			Licence rampivaLicence = licenceFactory.getDeployedLicence();
			if (rampivaLicence !=null){
				// Converts the deployed licence into the LicenceInfo form that LicenceUtils
				// expects.
				licenceInfo = LicenceFactory.getInstance().convertToLicenseInfo(rampivaLicence);
			}else{
				licenceInfo = licenceFactory.getDeployedLicenceInfo();
			}
		}

		return licenceInfo;
	}
}
