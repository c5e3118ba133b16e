/*
 * Builds a Microsoft Graph evidence location from workflow parameters and adds it to an evidence
 * container. Parameters are read through the execution context by placeholder name, and the chosen
 * values are written to the operation's execution log. The passwords and the client secret are
 * read as protected values and are not logged. Authentication uses the client secret when one is
 * given and a certificate store otherwise. Successive with calls then refine the location, and
 * each returned location replaces the previous one before the result is added.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nuix.EvidenceContainer;
import nuix.locations.LocationFactory;
import nuix.locations.MicrosoftGraphLocation;

import org.joda.time.DateTime;

public class MicrosoftGraphUtils {
    /**
     * Message bundle for the localized execution-log lines.
     */
    protected static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Optional parameters come back null when unset and are then left off the location; the
     * container receives the location only after every refinement, so an exception raised earlier
     * adds nothing.
     */
    public static void addEvidence(ExecutionContext executionContext, Operation currentOperation, EvidenceContainer evidenceContainer)
            throws ParameterException {
        LocationFactory locationFactory = executionContext.nuixUtilities.getLocationFactory();
        String ms_graph_tenant_id = executionContext.evalStringParameter("{ms_graph_tenant_id}",currentOperation);
        currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphTenantId", ms_graph_tenant_id));
        String ms_graph_client_id = executionContext.evalStringParameter("{ms_graph_client_id}",currentOperation);
        currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphClientId", ms_graph_client_id));
        String ms_graph_username = executionContext.evalStringParameter("{ms_graph_username}",currentOperation);
        if(ms_graph_username!=null)
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphUsername", ms_graph_username));
        String ms_graph_password = executionContext.evalProtectedStringParameter("{ms_graph_password}",currentOperation);

        String ms_graph_client_secret_protected = executionContext.evalProtectedStringParameter("{ms_graph_client_secret_protected}",currentOperation);

        MicrosoftGraphLocation graphLocation;

        // A non-null client secret selects secret authentication, and the certificate store
        // parameters are then never read; username and password are passed as given, null when
        // unset.
        if(ms_graph_client_secret_protected!=null){
            currentOperation.addExecutionLog(iu.getString("AddEvidenceOperation.Log.MsGraphClientSecretAuthentication"));
            graphLocation = locationFactory.makeMicrosoftGraphLocation(ms_graph_tenant_id, ms_graph_client_id,
                    ms_graph_client_secret_protected.toCharArray(), ms_graph_username!=null ? ms_graph_username : null,
                    ms_graph_password!=null ? ms_graph_password.toCharArray() : null);
        }else{
            // Without a client secret, the certificate store path and its password are read
            // instead.
            String ms_graph_certificate_store_path = executionContext.evalStringParameter("{ms_graph_certificate_store_path}",currentOperation);
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphCertificateStorePath", ms_graph_certificate_store_path));
            String ms_graph_certificate_store_password = executionContext.evalProtectedStringParameter("{ms_graph_certificate_store_password}",currentOperation);

            graphLocation = locationFactory.makeMicrosoftGraphLocation(ms_graph_tenant_id, ms_graph_client_id,
                    ms_graph_certificate_store_path, ms_graph_certificate_store_password.toCharArray(),
                    ms_graph_username!=null ? ms_graph_username : null,
                    ms_graph_password!=null ? ms_graph_password.toCharArray() : null);
        }

        DateTime ms_graph_start_datetime = executionContext.evalDateTimeParameter("{ms_graph_start_datetime}",currentOperation);
        currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphStartTime", ms_graph_start_datetime));
        // The returned location replaces the current one, and each later with call builds on it.
        graphLocation = graphLocation.withStartDate(ms_graph_start_datetime);

        DateTime ms_graph_end_datetime= executionContext.evalDateTimeParameter("{ms_graph_end_datetime}", currentOperation);
        currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphEndTime", ms_graph_end_datetime));
        graphLocation = graphLocation.withEndDate(ms_graph_end_datetime);

        String ms_graph_retrievals = executionContext.evalStringParameter("{ms_graph_retrievals}",currentOperation);
        if (ms_graph_retrievals != null) {
            // Comma-separated list: entries are trimmed and duplicates collapse in a HashSet, so
            // order is not kept; e.g. "a, b ,a" gives {a, b}, and "a,,b" keeps an empty entry.
            String[] retrievalSplits = ms_graph_retrievals.split(",");
            Set<String> retrievals = new HashSet<String>();
            for(String retrievalSplit : retrievalSplits) {
                retrievals.add(retrievalSplit.trim());
            }
            graphLocation = graphLocation.withRetrievals(retrievals);
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphRetriavals", String.join(", ",retrievals)));
        }

        String ms_graph_mailbox_retrievals = executionContext.evalStringParameter("{ms_graph_mailbox_retrievals}",currentOperation);
        // The mailbox retrieval parameter is rejected with a ParameterException naming the mail
        // folder parameter, so a workflow that sets it fails here before any location is added.
        if (ms_graph_mailbox_retrievals != null) {
            throw new ParameterException("Parameter {ms_graph_mailbox_retrievals} is not supported. Please use {ms_graph_mail_folder_retrievals} instead.");
        }

        String ms_graph_mail_folder_retrievals = executionContext.evalStringParameter("{ms_graph_mail_folder_retrievals}",currentOperation);
        if (ms_graph_mail_folder_retrievals != null) {
            // Parsed the same way as the retrievals list.
            String[] retrievalSplits = ms_graph_mail_folder_retrievals.split(",");
            Set<String> retrievals = new HashSet<String>();
            for(String retrievalSplit : retrievalSplits) {
                retrievals.add(retrievalSplit.trim());
            }
            graphLocation = graphLocation.withMailFolderRetrievals(retrievals);
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphMailFolderRetrievals", String.join(", ",retrievals)));
        }

        String ms_graph_team_names = executionContext.evalStringParameter("{ms_graph_team_names}", currentOperation );
        if(ms_graph_team_names!=null){
            String[] namesSplit = ms_graph_team_names.split(",");
            // A TreeSet trims, deduplicates and sorts the names before they are copied into a
            // list, e.g. "b, a, b" becomes [a, b], giving the location and the log a stable order.
            Set<String> names = new TreeSet<>();
            for(String retrievalSplit : namesSplit) {
                names.add(retrievalSplit.trim());
            }
            graphLocation = graphLocation.withTeamNames(new ArrayList<String>(names));
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphTeamNames", String.join(", ",names)));
        }

        String ms_graph_user_principal_names = executionContext.evalStringParameter("{ms_graph_user_principal_names}",currentOperation );
        if(ms_graph_user_principal_names!=null){
            String[] namesSplit = ms_graph_user_principal_names.split(",");
            // User principal names get the same sorted, deduplicated treatment.
            Set<String> names = new TreeSet<>();
            for(String retrievalSplit : namesSplit) {
                names.add(retrievalSplit.trim());
            }
            graphLocation = graphLocation.withUserPrincipalNames(new ArrayList<String>(names));
            currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphUserPrincipalNames", String.join(", ",names)));
        }

        // Version filters are set only when both the flag and the limit are present; a false flag
        // with a limit still sends versionRetrievalEnabled false, while a flag without a limit
        // sets nothing.
        Boolean ms_graph_version_retrieval = executionContext.evalBooleanParameter("{ms_graph_version_retrieval}",currentOperation);
        if(ms_graph_version_retrieval!=null){
            Integer ms_graph_version_limit = executionContext.evalIntParameter("{ms_graph_version_limit}",currentOperation);
            if(ms_graph_version_limit!=null){
                Map<String, Object> versionFilters = new HashMap<>();
                versionFilters.put("versionRetrievalEnabled",ms_graph_version_retrieval);
                versionFilters.put("versionRetrievalLimit",ms_graph_version_limit);
                graphLocation = graphLocation.withVersionFilters(versionFilters);
                currentOperation.addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MsGraphVersionRetrievalLimit", ms_graph_version_limit));
            }
        }

        evidenceContainer.addLocation(graphLocation);

    }
}
