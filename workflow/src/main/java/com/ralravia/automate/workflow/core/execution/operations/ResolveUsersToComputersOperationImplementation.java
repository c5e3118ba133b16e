/*
 * Runs the user-to-computer resolution on a separate thread. It gathers user IDs from the inline
 * list or from the first column of a loaded file, and expands each ID through parameter
 * evaluation. It then posts the combined set to a scheduler endpoint once for each configured
 * authentication service and merges the mappings that come back. The results are published as two
 * static parameters: every mapping as JSON, and the distinct computer names as JSON. The stage
 * name and percentage fields are written by the worker thread and read by the progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.common.reflect.TypeToken;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.ecc.internal.UserComputerMapping;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.userservice.AuthenticationServiceTypeIdSubmission;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.script.OperationAutomateRestClient;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResolveUsersToComputersOperationImplementation extends ResolveUsersToComputersOperation {
    /**
     * The logger is keyed on the parent settings class, not on this subclass.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResolveUsersToComputersOperation.class);

    /**
     * These fields are transient runtime state, so Java serialization does not include them with
     * the operation's settings.
     */
    private transient double percentageComplete;
    private transient String stageName;
    private transient OperationAutomateRestClient restClient;

    @Override
    protected void startTriggered() throws Exception {
        // startTriggered returns as soon as the thread starts. The outcome is reported later,
        // either through trackFinished or by setting exception and the ERROR state in the catch
        // block.
        startTriggerThread = new Thread( () -> {
            try {
                // 1. Process the user list
                stageName = iu.getString("ResolveUsersToComputersOperation.Stage.PreparingUsers");
                // The client is built first, so a failure to evaluate the scheduler parameters is
                // caught below as ERROR before any user IDs are read.
                initializeRestClient();

                // Copying the list into a HashSet removes duplicate inline entries.
                Set<String> userIds = new HashSet<>(userIdList);

                if (useUserIdFile) {
                    // The path may contain parameters. The evaluated value overwrites the field,
                    // so that field keeps the resolved path from then on.
                    userIdsFile = executionContext.evalParameters(userIdsFile, this);
                    Path path = Paths.get(userIdsFile);

                    addExecutionLog(iu.getFormattedString("ResolveUsersToComputersOperation.Log.UserIdFile", path.toFile().getAbsolutePath()));

                    // In file mode the inline list is discarded completely and replaced by the
                    // file contents.
                    userIds = new HashSet<>();

                    List<Object[]> names = FileUtils.loadVariableColumnDetectFormatFile(path.toFile());
                    for (Object[] name : names) {
                        // Only the first column of each row is read. Rows that repeat an ID add it
                        // only once.
                        userIds.add(name[0].toString());
                    }
                }

                Set<String> evaluatedUserIds = new HashSet<>();

                for (String userId : userIds) {
                    // A single entry can expand to several IDs. All results go into one set, so an
                    // ID produced by two entries is sent only once.
                    List<String> evaluatedOneToManyUserIds = executionContext.evalOneOrManyStringParameter(userId, this);
                    evaluatedUserIds.addAll(evaluatedOneToManyUserIds);
                }

                // When no IDs remain, the operation finishes with a warning and sets no output
                // parameters.
                if (evaluatedUserIds.size() == 0) {
                    addWarning(iu.getString("ResolveUsersToComputersOperation.Warning.NoUsers"));
                    trackFinished();
                    return;
                }

                // 2. Resolve computer names using user service(s)
                stageName = iu.getString("ResolveUsersToComputersOperation.Stage.ResolvingUsers");

                addExecutionLog(iu.getFormattedString("ResolveUsersToComputersOperation.Log.UsersCount", String.valueOf(evaluatedUserIds.size())));

                List<UserComputerMapping> mappings = new ArrayList<>();
                // The TypeToken keeps the full generic type List<UserComputerMapping>, so the
                // response elements are deserialized as mapping objects.
                Type mappingType = new TypeToken<List<UserComputerMapping>>(){}.getType();

                // Each service has its own try block. A failing call or bad response becomes a
                // warning, and the remaining services are still queried.
                for (AuthenticationServiceTypeIdSubmission authService : authenticationServices) {
                    String authenticationServiceId = executionContext.evalParameters(authService.getServiceId(), this);

                    try {
                        // The same evaluated user set goes to every service. Only the service ID
                        // in the path changes.
                        Response response = restClient.post("/api/v1/scheduler/users/userService/" + authenticationServiceId + "/resolveComputers", evaluatedUserIds);

                        List<UserComputerMapping> authenticationServiceMappings = SerializationUtils.fromJson(response.text, mappingType);
                        int authenticationServiceMappingCount = authenticationServiceMappings.size();

                        addExecutionLog(iu.getNumeralFormattedString("ResolveUsersToComputersOperation.Log.AuthenticationServiceMapped", authenticationServiceMappingCount, iu.getString("ResolveUsersToComputersOperation.UserServiceType." + authService.getServiceType().name()), authenticationServiceId));

                        // Mappings from different services are appended without removing
                        // duplicates. A pair returned by two services therefore appears twice in
                        // the mapping parameter.
                        mappings.addAll(authenticationServiceMappings);
                    } catch (Exception e) {
                        addWarning(iu.getFormattedString("ResolveUsersToComputersOperation.Warning.UnableToResolveUsers", iu.getString("ResolveUsersToComputersOperation.UserServiceType." + authService.getServiceType().name()), authenticationServiceId, e.getMessage()));
                    }
                }

                // This happens, for example, when every service call failed or each returned an
                // empty list.
                if (mappings.size() == 0) {
                    addWarning(iu.getString("ResolveUsersToComputersOperation.Warning.NoComputersMapped"));
                    trackFinished();
                    return;
                }

                // 3. Set output parameters
                Set<String> resolvedComputerNames = new HashSet<>();
                Set<String> uniqueUserIds = new HashSet<>();
                Set<String> uniqueComputerIds = new HashSet<>();

                // The sets remove repeats for the log counts. For example, the mappings (u1,c1),
                // (u1,c2) and (u2,c1) give 2 users and 2 computers.
                for (UserComputerMapping mapping : mappings) {
                    resolvedComputerNames.add(mapping.getComputerName());
                    uniqueComputerIds.add(mapping.getComputerId());
                    uniqueUserIds.add(mapping.getUserId());
                }

                addExecutionLog(iu.getNumeralFormattedString("ResolveUsersToComputersOperation.Log.MappedUser", uniqueUserIds.size(), iu.getNumeralString("ResolveUsersToComputersOperation.Log.MappedComputer", uniqueComputerIds.size())));

                // The stored JSON holds the full merged list, including any duplicates across
                // services.
                executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_user_computer_mapping}", SerializationUtils.toJson(mappings))));

                addExecutionLog(iu.getFormattedString("ResolveUsersToComputersOperation.Log.SetComputersParameter", "{ecc_user_computer_mapping}"));

                executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_resolved_computer_names}", SerializationUtils.toJson(resolvedComputerNames))));

                addExecutionLog(iu.getFormattedString("ResolveUsersToComputersOperation.Log.SettingComputerNamesParameter", "{ecc_resolved_computer_names}"));

                // The percentage is set only on this successful path. The early returns and the
                // error path leave it at its default of 0.
                percentageComplete = 0.99;

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    @SuppressWarnings("unchecked")
    protected void initializeRestClient() throws Exception {
        String schedulerUrl = executionContext.evalParameters("{scheduler_url}", this);
        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}");
        Set<String> whitelistedCertFingerprints = new HashSet<>();
        // If the fingerprint parameter does not parse as a JSON collection, the error is only
        // logged and the client is built with an empty fingerprint set.
        try {
            whitelistedCertFingerprints.addAll(SerializationUtils.<Collection<String>>fromJson(executionContext.evalParameters("{scheduler_cert_fingerprint}", this)));
        }
        catch (Exception e) {
            LOGGER.error(e);
        }
        restClient =  new OperationAutomateRestClient(schedulerUrl, bearerToken, whitelistedCertFingerprints);
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // The -1.0 initial value is always overwritten by the next statement.
        double percentageComplete = -1.0;

        percentageComplete = getNormalizedPercentageComplete();

        // A NaN value leaves out the percentage, so only the stage name is shown, if there is one.
        // For example, 0.5 with a stage name gives "50.00% / " followed by the stage name.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }
}
