package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.jdbi.v3.core.statement.StatementException;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);

    private final SchedulerApplication schedulerApplication;

    private Map<String, Workflow> workflows;
    private Map<String, WorkflowLibrary> libraries;


    /**
     * Returns each workflow that refers to the given library file, either through a scripted or
     * library-file session parameter or through a library-file static parameter on a Configure
     * Parameters operation.
     */
    public Collection<Workflow> getWorkflowsUsingLibraryFileId(String libraryFileId)
    {
        List<Workflow> workflowsUsingLibraryFile = new ArrayList<>();
        for(Workflow workflow:workflows.values())
        {
            if(workflow.getSessionParameters() != null && workflow.getSessionParameters().size() > 0)
            {
                for (Parameter param: workflow.getSessionParameters())
                {
                    // Scripted parameters match the library file id ignoring case, while
                    // LIBRARY_FILE parameters below and static parameters compare exactly.
                    if(param.getParameterType()==ParameterType.SCRIPTED && param.isUseLibraryFile() && param.getLibraryFileId() != null && param.getLibraryFileId().equalsIgnoreCase(libraryFileId))
                    {
                        workflowsUsingLibraryFile.add(workflow);
                        // One matching session parameter is enough for this pass; the operations
                        // are still checked below.
                        break;
                    }
                    else if(param.getParameterType()==ParameterType.LIBRARY_FILE && param.getValue().equals(libraryFileId))
                    {
                        workflowsUsingLibraryFile.add(workflow);
                        break;
                    }
                }
            }

            // Look for static parameters on Configure Parameters that refer to library files
            try
            {
                // Parse failures for one workflow are logged and skipped, so that workflow is only
                // matched by its session parameters and the scan of the rest continues.
                WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml()).useReadOnlyOperations(operations -> {
                    operationsLoop:
                    for (Operation oper : operations)
                    {
                        if(!(oper instanceof ConfigureParametersOperation))
                            continue;

                        ConfigureParametersOperation configureParams = (ConfigureParametersOperation)oper;
                        for(StaticParameter staticParam : configureParams.staticParameters)
                        {
                            if(ParameterType.LIBRARY_FILE.equals(staticParam.getParameterType()))
                            {
                                String value = staticParam.getValue();
                                if(libraryFileId.equals(value))
                                {
                                    workflowsUsingLibraryFile.add(workflow);
                                    // Leaves both loops at the first match so a workflow is added
                                    // at most once from its operations; it can still be added a
                                    // second time if a session parameter already matched above.
                                    break operationsLoop;
                                }
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                LOGGER.error("Unexpected error while parsing static parameters", e);
            }
        }
        return workflowsUsingLibraryFile;
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param workflow
     * The parameters belonging to this workflow will be those evaluated
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Workflow workflow)
    {
        Set<String> parameterNames = new HashSet<>();

        // If there is no workflow targeted, there can be no used built-in parameters
        if(workflow == null) return null;

        // Get the workflow's session parameters
        List<Parameter> sessionParameters = workflow.getSessionParameters();

        if(sessionParameters != null)
        {
            for(Parameter parameter:sessionParameters)
            {
                parameterNames.add(parameter.getName());
            }
        }

        // Evaluate the list of parameters for built-in parameters
        return verifyNoBuiltInParameters(parameterNames);
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param workflow
     * The parameters belonging to this workflow will be those evaluated
     *
     * @param updatedOperations
     * The operations to be used if updating the workflow. This is the full operations list of the
     * workflow, not just the Configure Parameter operation's parameters.
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Workflow workflow, OperationList updatedOperations)
    {
        Set<String> parameterNames = new HashSet<>();

        // If there is no workflow targeted, there can be no used built-in parameters
        if(workflow == null) return null;

        // Get the workflow's session parameters
        Workflow originalWorkflow = workflows.get(workflow.getId());
        List<Parameter> sessionParameters = originalWorkflow.getSessionParameters();

        // Get the workflow's user parameters
        try
        {
            com.ralravia.automate.workflow.core.execution.workflow.Workflow workflowModel = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(originalWorkflow.getOperationsXml());

            if (updatedOperations != null)
            {
                // The full updated operation list replaces the parsed operations, so the check
                // covers the workflow as it would be after the update.
                workflowModel.setOperations(new ArrayList<>(updatedOperations));
            }

            // The user parameters parsed from the operations replace the stored session
            // parameters; if parsing or replacing the operations throws, the stored session
            // parameters from the original workflow are checked instead.
            sessionParameters = workflowModel.getUserParameters();
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to update workflow properties", e);
        }

        if (sessionParameters != null)
        {
            for (Parameter parameter : sessionParameters)
            {
                parameterNames.add(parameter.getName());
            }
        }

        // Evaluate the list of parameters for built-in parameters
        return verifyNoBuiltInParameters(parameterNames);
    }

    /**
     * This method will verify that a list of parameter names includes no built-in parameters
     *
     * @param parameterNames
     * A list of names of parameters to evaluate
     *
     * @return
     * A response containing an error type and built-in parameters found in the workflow
     */
    public Response verifyNoBuiltInParameters(Set<String> parameterNames)
    {
        // If there are no parameters, there can be no used built-in parameters
        if(parameterNames == null || parameterNames.size() == 0) return null;

        // Iterate the parameters to find built-in parameters
        List<String> builtInParameterNames = new ArrayList<>();
        // Built with no context values; only its built-in parameter name check is used.
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        for(String parameterName:parameterNames)
        {
            if(executionContext.checkIfBuiltInParameter(parameterName))
                builtInParameterNames.add("  • " + parameterName);
        }

        // Return a response containing the error type and used built-in parameters
        if(builtInParameterNames.size() > 0)
        {
            Map<String, String> properties = new HashMap<>();
            properties.put("builtInParameterNames", String.join("\n", builtInParameterNames));
            return ExceptionUtils.toResponse("cannotUseExecutionProfileParameter", properties);
        }

        // A null result means no built-in parameters were found, which callers treat as passing.
        return null;
    }

    /**
     * Records the library for utilization tracking and reports it to the licence session.
     */
    private void updateLibraryUtilization(WorkflowLibrary workflowLibrary)
    {
        Library library = new Library();
        library.setLibraryId(workflowLibrary.getId());
        library.setLibraryName(workflowLibrary.getName());

        try
        {
            // Tries an insert first and falls back to an update when the statement fails, so a
            // library already recorded gets its name refreshed.
            schedulerApplication.getUtilizationDaoV2().addLibrary(library);
        }
        catch (StatementException e)
        {
            schedulerApplication.getUtilizationDaoV2().updateLibrary(library);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        // Each tracking call sends a fresh record with a random id holding only this one library.
        utilizationRecords.setId(UidUtils.getRandom());

        Set<Library> libraries = new HashSet<>();
        utilizationRecords.setLibraries(libraries);
        libraries.add(library);

        // Tracking is asynchronous, so this returns before the licence session has recorded the
        // utilization.
        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Records the workflow under its library for utilization tracking and reports it to the
     * licence session.
     */
    private void updateLibraryWorkflowUtilization(Workflow workflow)
    {
        com.ralravia.automate.utils.utilization.Workflow libraryWorkflow = new com.ralravia.automate.utils.utilization.Workflow();
        libraryWorkflow.setWorkflowId(workflow.getId());
        libraryWorkflow.setLibraryId(workflow.getLibraryId());
        libraryWorkflow.setWorkflowName(workflow.getName());

        try
        {
            // Same insert-then-update fallback as for libraries, keyed by workflow id and carrying
            // the owning library id.
            schedulerApplication.getUtilizationDaoV2().addWorkflow(libraryWorkflow);
        }
        catch (StatementException e)
        {
            schedulerApplication.getUtilizationDaoV2().updateWorkflow(libraryWorkflow);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();

        // A new random id is used for every record, so repeated updates of the same workflow are
        // tracked as separate records.
        utilizationRecords.setId(UidUtils.getRandom());

        Set<com.ralravia.automate.utils.utilization.Workflow> workflows = new HashSet<>();
        utilizationRecords.setWorkflows(workflows);
        workflows.add(libraryWorkflow);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
