/*
 * Static helpers that each turn workflow parameters into one remote evidence location and attach
 * it to a given EvidenceContainer. Every method follows the same path: it gets the LocationFactory
 * from the ExecutionContext, reads its own named parameters in a fixed order, writes an
 * execution-log line for most values it uses, narrows the location with optional settings, and
 * calls addLocation once at the end. Most methods use typed factory calls plus chained with-calls.
 * addDocumentumEvidence and addDropboxEvidence instead build a key/value map for the generic
 * makeLocation. The methods share no state beyond the static message lookup, and none depends on
 * another having run first.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nuix.EvidenceContainer;
import nuix.locations.AwsLocation;
import nuix.locations.EnterpriseVaultLocation;
import nuix.locations.ExchangeWSLocation;
import nuix.locations.LocationFactory;
import nuix.locations.OracleServerLocation;
import nuix.locations.SharePointLocation;
import nuix.locations.SlackLocation;
import nuix.locations.SqlServerLocation;
import nuix.locations.SshLocation;
import nuix.locations.TwitterHistoricalLocation;

import org.joda.time.DateTime;

/**
 * Stateless holder for the per-source builders; callers pick the method that matches the evidence
 * type and pass the same three arguments to each.
 */
public class NetworkSourceUtils {

	/**
	 * Shared message source for every log line below, keyed by names under AddEvidenceOperation;
	 * getFormattedString fills the placeholders with the parameter values passed in.
	 */
	protected static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * Builds an S3 location. Credentials come from an explicit access key and secret if an access
	 * key is set, and otherwise from optional credential discovery. Endpoint and bucket are then
	 * applied independently. A ParameterException is thrown before anything reaches the container
	 * when an access key is given without a usable secret.
	 */
	public static void addS3Evidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		AwsLocation location = locationFactory.makeAmazonS3Location();

		// The access key decides the credential mode. A null result means no key, and control
		// falls to the discovery branch.
		String s3_access = executionContext.evalStringParameter("{s3_access}", currentOperation);
		if (s3_access != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.S3AccessKey", s3_access));
			// The secret is read only when an access key exists, so a missing secret is an error
			// only in that mode.
			String s3_secret = executionContext.evalProtectedParameter("{s3_secret_protected}");
			// The code treats two results as not defined: the placeholder text coming back
			// unchanged, or an empty string. Either throws, so an access key is never paired with
			// an empty secret.
			if (s3_secret.equals("{s3_secret_protected}") || s3_secret.length() == 0) {
				throw new ParameterException("Parameter {s3_secret_protected} not defined");
			}
			location = location.withAccess(s3_access, s3_secret.toCharArray());
		} else {
			// Discovery is looked at only when no access key was given. Both null and false leave
			// the location without any credential setting.
			Boolean s3_credential_discovery = executionContext.evalBooleanParameter("{s3_credential_discovery_boolean}", currentOperation);
			if (s3_credential_discovery != null && s3_credential_discovery) {
				currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.S3CredentialDiscovery"));
				location = location.withCredentialDiscovery();
			}
		}
		// Endpoint and bucket are each optional and independent. Each with-call's return value is
		// kept in location, and the object that ends up in location is the one added.
		String s3_endpoint = executionContext.evalStringParameter("{s3_endpoint}", currentOperation);
		if (s3_endpoint != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.S3Endpoint", s3_endpoint));
			location = location.withEndpoint(s3_endpoint);
		}
		String s3_bucket = executionContext.evalStringParameter("{s3_bucket}", currentOperation);
		if (s3_bucket != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.S3Bucket", s3_bucket));
			location = location.withBucket(s3_bucket);
		}

		// Single hand-off to the container. An exception from any earlier evaluation leaves the
		// container unchanged.
		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds a SharePoint location in one factory call from URI, optional domain, username and
	 * password. Only the domain is checked for null. URI and username are logged and passed as
	 * they come.
	 */
	public static void addSharepointEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String sharepoint_uri = executionContext.evalStringParameter("{sharepoint_uri}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SharePointUri", sharepoint_uri));

		// A null domain is only left out of the log. It is still passed to the factory as null.
		String sharepoint_domain = executionContext.evalStringParameter("{sharepoint_domain}", currentOperation);
		if (sharepoint_domain != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SharePointDomain", sharepoint_domain));
		}
		String sharepoint_username = executionContext.evalStringParameter("{sharepoint_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SharePointUsername", sharepoint_username));
		// The password is never logged. It must be non-null here, because toCharArray is called on
		// it directly.
		String sharepoint_password = executionContext.evalProtectedStringParameter("{sharepoint_password}", currentOperation);
		SharePointLocation location = locationFactory.makeSharePointLocation(sharepoint_uri, sharepoint_domain, sharepoint_username, sharepoint_password.toCharArray());
		
		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds a location from {exchange_uri}, optional domain and credentials, then narrows it. The
	 * optional steps are impersonation, a single mailbox, a set of retrieval kinds and a date
	 * window. Each step applies only when its parameter yields a value.
	 */
	public static void addExchangeEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String exchange_uri = executionContext.evalStringParameter("{exchange_uri}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeUri", exchange_uri));

		String exchange_domain = executionContext.evalStringParameter("{exchange_domain}", currentOperation);
		if (exchange_domain != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeDomain", exchange_domain));
		}
		String exchange_username = executionContext.evalStringParameter("{exchange_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeUsername", exchange_username));
		String exchange_password = executionContext.evalProtectedStringParameter("{exchange_password}", currentOperation);
		ExchangeWSLocation location = locationFactory.makeExchangeServerLocation(exchange_uri, exchange_domain, exchange_username, exchange_password.toCharArray());
		// A non-null flag is always logged, whether true or false, but only true turns
		// impersonation on.
		Boolean exchange_impersonation = executionContext.evalBooleanParameter("{exchange_impersonating}", currentOperation);
		if (exchange_impersonation != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeImpersonation", exchange_impersonation));
			if (exchange_impersonation) {
				location = location.withImpersonation();
			}
		}
		// Unlike most steps here, this one applies the mailbox before logging it. The order has no
		// effect on the result.
		String exchange_mailbox = executionContext.evalStringParameter("{exchange_mailbox}", currentOperation);
		if (exchange_mailbox != null) {
			location = location.withMailbox(exchange_mailbox);
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeMailbox", exchange_mailbox));
		}
		// The comma-separated list is split, trimmed and de-duplicated into a set. Example: "a, b
		// ,a" becomes {"a","b"}.
		String exchange_mailbox_retrieval = executionContext.evalStringParameter("{exchange_mailbox_retrieval}", currentOperation);
		if (exchange_mailbox_retrieval != null) {
			// The set is a HashSet, so the joined log text may list the entries in any order, not
			// in input order.
			String[] retrievalSplits = exchange_mailbox_retrieval.split(",");
			Set<String> retrievals = new HashSet<String>();
			for (String retrievalSplit : retrievalSplits) {
				retrievals.add(retrievalSplit.trim());
			}
			location = location.withRetrievals(retrievals);
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeRetrievals", String.join(", ", retrievals)));
		}
		// Both ends of the window are read. The range is applied only when both are present, so a
		// single from or to date on its own is silently ignored.
		DateTime exchange_from_datetime = executionContext.evalDateTimeParameter("{exchange_from_datetime}", currentOperation);
		DateTime exchange_to_datetime = executionContext.evalDateTimeParameter("{exchange_to_datetime}", currentOperation);
		if (exchange_from_datetime != null && exchange_to_datetime != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeDateFrom", FormattingUtils.dateTimeToInternationalDateTimeString(exchange_from_datetime)));
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ExchangeDateTo", FormattingUtils.dateTimeToInternationalDateTimeString(exchange_to_datetime)));
			location = location.withDateRange(exchange_from_datetime, exchange_to_datetime);
		}

		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds an Enterprise Vault location from {ev_computer}, then optionally narrows it by vault,
	 * archive, custodian, date window and keywords, each applied only when set.
	 */
	public static void addEnterpriseVaultEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String ev_computer = executionContext.evalStringParameter("{ev_computer}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVComputer", ev_computer));
		// The computer name is passed to the factory unchecked. The other ev_ parameters all
		// narrow this one location.
		EnterpriseVaultLocation location = locationFactory.makeEnterpriseVaultLocation(ev_computer);
		String ev_vault = executionContext.evalStringParameter("{ev_vault}", currentOperation);
		if (ev_vault != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVVault", ev_vault));
			location = location.withVault(ev_vault);
		}
		String ev_archive = executionContext.evalStringParameter("{ev_archive}", currentOperation);
		if (ev_archive != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVArchive", ev_archive));
			location = location.withArchive(ev_archive);
		}
		String ev_custodian = executionContext.evalStringParameter("{ev_custodian}", currentOperation);
		if (ev_custodian != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVCustodian", ev_custodian));
			location = location.withCustodian(ev_custodian);
		}
		// As in addExchangeEvidence, the date range needs both ends. One end alone adds neither a
		// log line nor a filter.
		DateTime ev_from_datetime = executionContext.evalDateTimeParameter("{ev_from_datetime}", currentOperation);
		DateTime ev_to_datetime = executionContext.evalDateTimeParameter("{ev_to_datetime}", currentOperation);
		if (ev_from_datetime != null && ev_to_datetime != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVDateFrom", FormattingUtils.dateTimeToInternationalDateTimeString(ev_from_datetime)));
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVDateTo", FormattingUtils.dateTimeToInternationalDateTimeString(ev_to_datetime)));
			location = location.withDateRange(ev_from_datetime, ev_to_datetime);
		}
		// The flag is read up front but used only together with keywords.
		String ev_keywords = executionContext.evalStringParameter("{ev_keywords}", currentOperation);
		String ev_flag = executionContext.evalStringParameter("{ev_flag}", currentOperation);
		if (ev_keywords != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVKeywords", ev_keywords));
			if(ev_flag != null) {
				currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVFlag", ev_flag));
			}
			// The flag is passed as is, even when null. Without keywords the flag is neither
			// logged nor applied.
			location = location.withKeywords(ev_keywords, ev_flag);
		}

		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds a Documentum location through the generic factory path. Values are collected in a map
	 * whose "type" entry selects the kind, and makeLocation is called once with the finished map.
	 * Domain, query and property file are optional. Username, password, port, server and docBase
	 * are always put in, possibly as null.
	 */
	public static void addDocumentumEvidence (ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String ev_computer = executionContext.evalStringParameter("{ev_computer}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EVComputer", ev_computer));
			
		// Location parameters in a map for passing to the factory
		Map<Object, Object> locationProperties = new HashMap<Object, Object>();
			
		// The "type" key tells makeLocation which kind of location to build. The remaining keys
		// are the property names that kind reads.
		locationProperties.put("type", "documentum");
		
		// If documentum_domain is set add it to the map
		String documentum_domain = executionContext.evalStringParameter("{documentum_domain}", currentOperation);
		if (documentum_domain != null) {
			locationProperties.put("domain", documentum_domain);
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumDomain", documentum_domain));
		}
		// Add documentum_username to the map
		String documentum_username = executionContext.evalStringParameter("{documentum_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumUsername", documentum_username));
		locationProperties.put("username", documentum_username);
		
		// Add documentum_password to the map
		String documentum_password = executionContext.evalProtectedStringParameter("{documentum_password}", currentOperation);
		locationProperties.put("password", documentum_password);
		
		// Add port number to the map
		Integer documentum_port_number = executionContext.evalIntParameter("{documentum_port_number}", currentOperation);
		// The port is an Integer. A null result is logged and stored as a null map value, which
		// HashMap allows.
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumPort", documentum_port_number));
		// Port goes in as a number rather than a string.
		locationProperties.put("port", documentum_port_number);
		
		//  If document query is set add it to the map
		String documentum_query = executionContext.evalStringParameter("{documentum_query}", currentOperation);
		if(documentum_query != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumQuery", documentum_query));
			locationProperties.put("query", documentum_query);
		}
		// Add documentum_server to map
		String documentum_server = executionContext.evalStringParameter("{documentum_server}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumServer", documentum_server));
		locationProperties.put("server", documentum_server);
		
		// Add documentum_doc_base to map
		String documentum_doc_base = executionContext.evalStringParameter("{documentum_doc_base}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumDocBase", documentum_doc_base));
		locationProperties.put("docBase", documentum_doc_base);
		
		//Add Property file
		String documentum_property_file = executionContext.evalStringParameter("{documentum_property_file}", currentOperation);
		if(documentum_property_file != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DocumentumPropertyFile", documentum_property_file));
			locationProperties.put("propertyFile", documentum_property_file);
		}
		// Pass the location type and properties to the location factory
		evidenceContainer.addLocation(locationFactory.makeLocation(locationProperties));

	}
	
	/**
	 * Builds a SQL Server location from computer, instance, optional domain and credentials, then
	 * applies an optional per-table row cap and an optional query.
	 */
	public static void addSqlServerEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException{
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String sql_server_computer = executionContext.evalStringParameter("{sql_server_computer}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerComputer", sql_server_computer));
		
		String sql_server_instance = executionContext.evalStringParameter("{sql_server_instance}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerInstance", sql_server_instance));
		
		String sql_server_domain = executionContext.evalStringParameter("{sql_server_domain}", currentOperation);
		if(sql_server_domain != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerDomain", sql_server_domain));
		}
		String sql_server_username = executionContext.evalStringParameter("{sql_server_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerUsername", sql_server_username));
		
		String sql_server_password = executionContext.evalProtectedStringParameter("{sql_server_password}", currentOperation);
		// Domain is passed even when null. As in the other builders, the password is converted to
		// a char array and never logged.
		SqlServerLocation location = locationFactory.makeSqlServerLocation(sql_server_computer, sql_server_instance, sql_server_domain,sql_server_username, sql_server_password.toCharArray());
		
		// The row cap is applied only when an integer value is present. A null result leaves the
		// factory default in place.
		Integer sql_server_max_rows_per_table_number = executionContext.evalIntParameter("{sql_server_max_rows_per_table_number}", currentOperation);
		if(sql_server_max_rows_per_table_number != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerMaxRowsPerTable", sql_server_max_rows_per_table_number));
			location = location.withMaxRows(sql_server_max_rows_per_table_number);
		}
		String sql_server_query = executionContext.evalStringParameter("{sql_server_query}", currentOperation);
		if(sql_server_query != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SqlServerQuery", sql_server_query));
			location = location.withQuery(sql_server_query);
		}
		evidenceContainer.addLocation(location);
	}

	/**
	 * Builds an Oracle location from driver type, credentials, role, database and query, all in a
	 * single factory call. Of these, only the row cap is optional.
	 */
	public static void addOracleEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException{
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String oracle_username = executionContext.evalStringParameter("{oracle_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleUsername", oracle_username));
		
		String oracle_password = executionContext.evalProtectedStringParameter("{oracle_password}", currentOperation);
		String oracle_driverType = executionContext.evalStringParameter("{oracle_driver_type}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleDriverType", oracle_driverType));

		String oracle_database = executionContext.evalStringParameter("{oracle_database}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleDatabase", oracle_database));

		String oracle_role = executionContext.evalStringParameter("{oracle_role}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleRole", oracle_role));

		String oracle_query = executionContext.evalStringParameter("{oracle_query}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleQuery", oracle_query));
		
		// The factory's argument order differs from the order the values were read in: driver type
		// first, then username, password, role, database and query.
		OracleServerLocation location = locationFactory.makeOracleServerLocation(oracle_driverType, oracle_username, oracle_password.toCharArray(), oracle_role, oracle_database, oracle_query);
		
		Integer oracle_max_rows_per_table = executionContext.evalIntParameter("{oracle_max_rows_per_table}", currentOperation);
		if(oracle_max_rows_per_table != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.OracleMaxRowsPerTable", oracle_max_rows_per_table));
			location = location.withMaxRows(oracle_max_rows_per_table);
		}
		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds a Dropbox location through the generic map path. Auth code, team flag and access
	 * token are each put in only when present, and "type" selects the kind.
	 */
	public static void addDropboxEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String dropbox_auth_code_protected = executionContext.evalProtectedStringParameter("{dropbox_auth_code_protected}", currentOperation);
		Boolean dropbox_team = executionContext.evalBooleanParameter("{dropbox_team_boolean}", currentOperation);
		String dropbox_access_token_protected = executionContext.evalProtectedStringParameter("{dropbox_access_token_protected}", currentOperation);
		
		Map<Object, Object> locationProperties = new HashMap<Object, Object>();
		locationProperties.put("type", "dropbox");
		
		// A protected parameter that comes back equal to its own placeholder text is taken as
		// unset here, so no "authCode" entry is added.
		if(!dropbox_auth_code_protected.equals("{dropbox_auth_code_protected}")) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.DropboxUsingAuthCode"));
			locationProperties.put("authCode", dropbox_auth_code_protected);
		}
		// Any non-null value, false included, is put in the map and logged with the same message.
		if(dropbox_team != null) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.DropboxTeam"));
			locationProperties.put("team", dropbox_team);
		}
		// The same placeholder test as for the auth code. Both entries can end up in the map
		// together.
		if(!dropbox_access_token_protected.equals("{dropbox_access_token_protected}")) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.DropboxUsingAccessToken"));
			locationProperties.put("accessToken", dropbox_access_token_protected);
		}
		evidenceContainer.addLocation(locationFactory.makeLocation(locationProperties));
	}
	
	/**
	 * Builds a Slack location from a protected auth code. An optional set of user ids and
	 * independent start and end dates are then applied.
	 */
	public static  void addSlackEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String slack_auto_code = executionContext.evalProtectedStringParameter("{slack_auth_code_protected}", currentOperation);
		// The auth code is required in practice, since toCharArray is called on it directly.
		SlackLocation slackLocation = locationFactory.makeSlackLocation(slack_auto_code.toCharArray());
		
		try {
		// A ParameterException from this block drops only the user-id filter. Other exceptions
		// still propagate, and the date steps below run either way.
		String slack_user_ids = executionContext.evalParametersIfSet("{slack_user_ids}",currentOperation);
		// Same split, trim and de-duplicate as the Exchange retrievals. For example, "u1, u2,u1"
		// yields {"u1","u2"}.
		String[] idSplit = slack_user_ids.split(",");
		Set<String> ids = new HashSet<String>();
		for(String id: idSplit) {
			ids.add(id.trim());
		}
		slackLocation = slackLocation.withUserIDs(ids);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Slack.UserIds",String.join(", ", ids)));
		}
		catch(ParameterException e) {
			// User ids are optional; skip the filter when not set
		}
		
		// Unlike the Exchange and Vault windows, start and end are applied independently, so an
		// open-ended range with one bound is possible.
		DateTime slack_start_datetime = executionContext.evalDateTimeParameter("{slack_start_datetime}", currentOperation);
		if (slack_start_datetime != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Slack.StartTime", slack_start_datetime));
			slackLocation = slackLocation.withStartDate(slack_start_datetime);
		}
		
		DateTime slack_end_datetime = executionContext.evalDateTimeParameter("{slack_end_datetime}", currentOperation);
		if (slack_end_datetime != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Slack.EndTime", slack_end_datetime));
			slackLocation = slackLocation.withEndDate(slack_end_datetime);
		}
		
		evidenceContainer.addLocation(slackLocation);
	}
	
	/**
	 * Builds an SSH location from username, host, port and host fingerprint. Password, sudo
	 * password with key folder, remote-disk access and a starting folder are each optional.
	 */
	public static void addSshEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException{
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String ssh_username = executionContext.evalStringParameter("{ssh_username}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshUsername", ssh_username));
		
		String ssh_computer = executionContext.evalStringParameter("{ssh_computer}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshComputer", ssh_computer));
		
		Integer ssh_port_number = executionContext.evalIntParameter("{ssh_port_number}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshPort", ssh_port_number));
		
		String ssh_host_fingerprint = executionContext.evalStringParameter("{ssh_host_fingerprint}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshHostFingerprint", ssh_host_fingerprint));
		
		// All four core values go to the factory unchecked. A null Integer port is passed as null.
		SshLocation location = locationFactory.makeSshLocation(ssh_username, ssh_computer, ssh_port_number, ssh_host_fingerprint);
		
		String ssh_password = executionContext.evalProtectedStringParameter("{ssh_password}", currentOperation);
		
		// The password is optional here. A null result skips it, leaving authentication to the
		// other settings.
		if(ssh_password != null) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.SshUsingPassword"));
			location = location.withPassword(ssh_password.toCharArray());
		}
		
		// The key folder is read up front but used only together with the sudo password.
		String ssh_sudo_password = executionContext.evalProtectedStringParameter("{ssh_sudo_password}", currentOperation);
		String ssh_key_folder = executionContext.evalStringParameter("{ssh_key_folder}", currentOperation);
		// The key folder is passed and logged as is, even when null, whenever a sudo password is
		// present.
		if(ssh_sudo_password != null) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.SshUsingSudoPassword"));
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshKeyFolder", ssh_key_folder));
			location = location.withSshAuthentication(ssh_key_folder, ssh_sudo_password.toCharArray());
		}
		// Remote disks are enabled only on a true value. Both null and false skip the step.
		Boolean ssh_accessing_remote_disks = executionContext.evalBooleanParameter("{ssh_accessing_remote_disks_boolean}", currentOperation);
		if(ssh_accessing_remote_disks != null && ssh_accessing_remote_disks) {
			currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.SshRemoteDisks"));
			location = location.withRemoteDisks();
		}
		String ssh_remote_folder = executionContext.evalStringParameter("{ssh_remote_folder}", currentOperation);
		if(ssh_remote_folder != null) {
			currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SshRemoteFolder", ssh_remote_folder));
			location = location.withInitialLocation(ssh_remote_folder);
		}
		evidenceContainer.addLocation(location);
	}
	
	/**
	 * Builds a historical Twitter location in one factory call from access token, consumer key and
	 * the two protected secrets. There are no optional settings.
	 */
	public static void addHistoricalTwitterEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer) throws ParameterException {
		LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
		String twitter_access_token = executionContext.evalStringParameter("{twitter_access_token}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TwitterAccessToken", twitter_access_token));
		String twitter_consumer_key = executionContext.evalStringParameter("{twitter_consumer_key}", currentOperation);
		currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TwitterConsumerKey", twitter_consumer_key));
		String twitter_consumer_secret_protected = executionContext.evalProtectedStringParameter("{twitter_consumer_secret_protected}", currentOperation);
		String twitter_access_token_secret_protected = executionContext.evalProtectedStringParameter("{twitter_access_token_secret_protected}", currentOperation);
		
		// Argument order at the factory is consumer key, consumer secret, access token, access
		// token secret. The two secrets are passed as char arrays, and the access token and key
		// are passed as plain strings.
		TwitterHistoricalLocation location = locationFactory.makeTwitterHistoricalLocation(twitter_consumer_key, twitter_consumer_secret_protected.toCharArray(), twitter_access_token, twitter_access_token_secret_protected.toCharArray());
		
		// Adds the one location to the container.
		evidenceContainer.addLocation(location);
	}

}
