/*
 * Works out, for each workflow session parameter, which values a user may pick. It loads the
 * workflow, its library, the matter, the matter's client and that client's pools once per request,
 * then hands each parameter to an AllowedValues subclass chosen by the parameter's type. The item
 * path returns name and value pairs filtered by a permission, and the plain path returns bare
 * values. Both paths gather each parameter's restriction lists from the client, matter and pools,
 * verify the result, sort it if configured, and key it by parameter name. One shared instance
 * holds the SchedulerApplication used for every lookup.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.CollectionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.utils.general.ScriptUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to get the allowed values
 */
public class AllowedValueUtils {
    protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AllowedValueUtils.class);
    protected InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * The application given to the first getInstance call; every resource, DAO and configuration
     * lookup in this class goes through it.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static AllowedValueUtils instance;

    /**
     * The instance is built on the first call only; later calls return that same instance and do
     * not use their argument.
     */
    public static AllowedValueUtils getInstance(SchedulerApplication schedulerApplication) {
        if (instance == null) {
            instance = new AllowedValueUtils(schedulerApplication);
        }
        return instance;
    }

    private AllowedValueUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Gets allowed values item for a parameter by session id
     * @param user                          The user
     * @param matterId                      The session
     * @param workflowId                    The workflow id
     * @param parameters                    The parameters to get the allowed values for
     * @param parameterNameValueMap         A map of parameter names to values
     * @param allowedValuesScopePermission  The security permission required for a user on an allowed value object to return that allowed value
     * @param includeHiddenDatasets         Include datasets with hidden state
     * @return Map of parameter names to list of allowed value items
     */
    public Map<String, List<AllowedValueItem>> getAllowedSessionParameterValueItems(BearerUser user,
                                                                                    String matterId,
                                                                                    String workflowId,
                                                                                    List<Parameter> parameters,
                                                                                    LinkedHashMap<String, String> parameterNameValueMap,
                                                                                    Permission allowedValuesScopePermission,
                                                                                    boolean includeHiddenDatasets) {
        // Collects one service id per third-party service type from the submitted values, and the
        // Relativity, ECC and scripted resolvers receive this map. putIfAbsent keeps the first
        // parameter of a type: two RELATIVITY_SERVICE parameters with values "s1" then "s2" leave
        // "s1" in the map. Parameters with no submitted value add nothing.
        Map<ParameterType, String> serviceIds = new HashMap<>();
        for (Parameter parameter : parameters) {
            if (parameter.isThirdPartyServiceParameter()) {
                String value = parameterNameValueMap.get(parameter.getName());
                if (value != null) {
                    serviceIds.putIfAbsent(parameter.getParameterType(), value);
                }
            }
        }
        // Delegates to the overload below with the derived service ids and the caller's other
        // arguments unchanged.
        return getAllowedSessionParameterValueItems(user,
                matterId,
                workflowId,
                parameters,
                serviceIds,
                parameterNameValueMap,
                allowedValuesScopePermission,
                includeHiddenDatasets);
    }

    /**
     * Gets allowed values item for a parameter by session id
     * @param user                          The user
     * @param matterId                      The session
     * @param workflowId                    The workflow id
     * @param parameters                    The parameters to get the allowed values for
     * @param serviceIds                    Map of service Ids
     * @param parameterNameValueMap         A map of parameter names to values
     * @param allowedValuesScopePermission  The security permission required for a user on an allowed value object to return that allowed value
     * @param includeHiddenDatasets         Include datasets with hidden state
     * @return Map of parameter names to list of allowed value items
     */
    public Map<String, List<AllowedValueItem>> getAllowedSessionParameterValueItems(BearerUser user,
                                                                                    String matterId,
                                                                                    String workflowId,
                                                                                    List<Parameter> parameters,
                                                                                    Map<ParameterType, String> serviceIds,
                                                                                    LinkedHashMap<String, String> parameterNameValueMap,
                                                                                    Permission allowedValuesScopePermission,
                                                                                    boolean includeHiddenDatasets) {
        // A HashMap, so the keys come back in no particular order, and any parameter's entry may
        // be null.
        Map<String, List<AllowedValueItem>> allowedValueItems = new HashMap<>();

        // Loaded once and shared by every parameter in the loop, so the workflow, matter, client
        // and pools are fetched one time per call rather than once per parameter.
        AllowedValueObjects allowedValueObjects = getAllowedValueObjects(workflowId, matterId, parameterNameValueMap);

        for (Parameter parameter : parameters) {
            // The combined restriction from all of the client's pools for this name; null means no
            // pool restricts this parameter.
            List<String> clientPoolsAllowedValues = resolveClientPoolAllowedValues(allowedValueObjects.getClientPools(), parameter.getName());

            List<String> matterAllowedValues = null;
            if (allowedValueObjects.getMatter() != null) {
                // Null when no matter was loaded or when the matter has no list for this parameter
                // name; the client lookup below follows the same rule.
                matterAllowedValues = allowedValueObjects.getMatter().getAllowedParameterValues().get(parameter.getName());
            }
            List<String> clientAllowedValues = null;
            if (allowedValueObjects.getClient() != null) {
                clientAllowedValues = allowedValueObjects.getClient().getAllowedParameterValues().get(parameter.getName());
            }

            // Picks the resolver by parameter type; a type with no case in the switch yields null,
            // and that parameter's entry then stays null.
            AllowedValues allowedValues = getAllowedValues(user,
                    parameter,
                    clientAllowedValues,
                    matterAllowedValues,
                    clientPoolsAllowedValues,
                    allowedValueObjects.getClient(),
                    allowedValueObjects.getMatter(),
                    allowedValueObjects.getWorkflowLibrary(),
                    allowedValueObjects.getWorkflow(),
                    parameterNameValueMap,
                    serviceIds,
                    includeHiddenDatasets);

            List<AllowedValueItem> parameterAllowedValueItems = null;
            if (allowedValues != null) {
                // The item form of verifyAllowedValues never throws for an empty list; it throws
                // only when a value names a script engine.
                parameterAllowedValueItems = allowedValues.getAllowedSessionParameterValueItems(allowedValuesScopePermission);
                verifyAllowedValues(parameter, parameterAllowedValueItems);
            }
            // Sorting happens in place on the returned list, and only when the scheduler
            // configuration enables it; items are compared by their display name.
            if(parameterAllowedValueItems != null && schedulerApplication.getConfiguration().getSortAllowedParametersValues()) {
                parameterAllowedValueItems.sort(Comparator.comparing(AllowedValueItem::getName));
            }
            // The name is stored even when the list is null, so every requested parameter appears
            // as a key.
            allowedValueItems.put(parameter.getName(), parameterAllowedValueItems);
        }
        return allowedValueItems;
    }

    /**
     * Gets allowed values for a parameter by session id
     * @param user The user
     * @param matterId The session
     * @param workflowId The workflow id
     * @param parameterNames The set of parameter names
     * @param parameterNameValueMap A map of parameter names to values
     * @param ignoreException Should verifyAllowedValues skip throwing an
     *                          IllegalArgumentException when no values are allowed
     * @return map of parameter names to list of allowed value strings
     */
    public Map<String, List<String>> getAllowedSessionParameterValues(BearerUser user,
                                                                      String matterId,
                                                                      String workflowId,
                                                                      Set<String> parameterNames,
                                                                      LinkedHashMap<String, String> parameterNameValueMap,
                                                                      boolean ignoreException) {
        // Keyed by requested name; a null entry means either that no resolver applied or that the
        // workflow does not declare that parameter.
        Map<String, List<String>> allowedValueItems = new HashMap<>();

        AllowedValueObjects allowedValueObjects = getAllowedValueObjects(workflowId, matterId, parameterNameValueMap);

        // Indexes the workflow's session parameters by name so each requested name is a single map
        // lookup. Because a merge function is supplied, duplicate names are combined through
        // Parameter::new instead of making toMap throw.
        Map<String, Parameter> sessionParametersMap = null;
        if (allowedValueObjects.getWorkflow() != null) {
            sessionParametersMap = allowedValueObjects.getWorkflow().getSessionParameters().stream()
                    .collect(Collectors.toMap(Parameter::getName, p -> p, Parameter::new));
        }
        for (String parameterName : parameterNames) {
            List<String> clientPoolsAllowedValues = resolveClientPoolAllowedValues(allowedValueObjects.getClientPools(), parameterName);

            List<String> matterAllowedValues = null;
            if (allowedValueObjects.getMatter() != null) {
                matterAllowedValues = allowedValueObjects.getMatter().getAllowedParameterValues().get(parameterName);
            }
            List<String> clientAllowedValues = null;
            if (allowedValueObjects.getClient() != null) {
                clientAllowedValues = allowedValueObjects.getClient().getAllowedParameterValues().get(parameterName);
            }
            Parameter parameter = null;
            // A name the workflow does not declare yields null here. Its entry is left null, as
            // when no resolver applies.
            if (allowedValueObjects.getWorkflow() != null) {
                parameter = sessionParametersMap.get(parameterName);
                if (parameter == null) {
                    allowedValueItems.put(parameterName, null);
                    continue;
                }
            } else {
                // Without a workflow there is no declared parameter, so a bare Parameter is built
                // from the name alone, and its type decides the resolver below.
                parameter = new Parameter(parameterName, null);
            }

            // This path derives no third-party service ids and always includes hidden datasets.
            AllowedValues allowedValues = getAllowedValues(user,
                    parameter,
                    clientAllowedValues,
                    matterAllowedValues,
                    clientPoolsAllowedValues,
                    allowedValueObjects.getClient(),
                    allowedValueObjects.getMatter(),
                    allowedValueObjects.getWorkflowLibrary(),
                    allowedValueObjects.getWorkflow(),
                    parameterNameValueMap,
                    null,
                    true);

            List<String> parameterAllowedValues = null;
            if (allowedValues != null) {
                parameterAllowedValues = allowedValues.getAllowedSessionParameterValues();
                // Unlike the item path, an empty list throws IllegalArgumentException here unless
                // ignoreException is true.
                verifyAllowedValues(parameter, ignoreException, parameterAllowedValues);
            }
            if(parameterAllowedValues != null && schedulerApplication.getConfiguration().getSortAllowedParametersValues()) {
                // Sorted in natural string order, in place, and only when the configuration flag
                // is set.
                parameterAllowedValues.sort(String::compareTo);
            }
            allowedValueItems.put(parameterName, parameterAllowedValues);
        }
        return allowedValueItems;
    }

    /**
     * Maps a parameter type to the resolver that lists its candidate values. Every resolver
     * receives the client, matter and pool restriction lists, and those that check access also
     * receive the user. A type with no case leaves the result null.
     */
    private AllowedValues getAllowedValues(BearerUser user,
                                           Parameter parameter,
                                           List<String> clientAllowedValues,
                                           List<String> matterAllowedValues,
                                           List<String> clientPoolAllowedValues,
                                           Client client,
                                           Matter matter,
                                           WorkflowLibrary workflowLibrary,
                                           Workflow workflowModel,
                                           LinkedHashMap<String, String> parameterNameValueMap,
                                           Map<ParameterType, String> serviceIds,
                                           boolean includeHiddenDatasets) {
        AllowedValues allowedValues = null;

        switch (parameter.getParameterType()) {
            case PURVIEW_SERVICE:
            case RELATIVITY_SERVICE:
            case DISCOVER_SERVICE:
            case NLP_SERVICE:
            case VAULT_SERVICE:
            case VERITONE_SERVICE:
            case SMTP_SERVICE:
            case GRAPH_SERVICE:
            case GEN_AI_SERVICE:
            case ELASTICSEARCH_SERVICE:
            case SEMANTIC_SERVICE:
            case ECC_SERVICE:
                ThirdPartyServiceAllowedValues thirdPartyServiceAllowedValues = new ThirdPartyServiceAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user);
                // The shared third-party resolver is given the concrete service type through a
                // setter, since its constructor does not take it.
                thirdPartyServiceAllowedValues.setParameterType(parameter.getParameterType());
                allowedValues = thirdPartyServiceAllowedValues;
                break;
            case RELATIVITY_WORKSPACE:
            case RELATIVITY_CLIENT:
            case RELATIVITY_MATTER:
            case RELATIVITY_WORKSPACE_FIELD:
            case RELATIVITY_DT_SEARCH:
            case RELATIVITY_VIEW:
            case RELATIVITY_FOLDER:
            case RELATIVITY_SAVED_SEARCH:
                // Relativity object resolvers also receive the service ids and the other submitted
                // values, alongside the restriction lists.
                allowedValues = new RelativityFilterableObjectAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user,
                        serviceIds,
                        parameterNameValueMap
                );
                break;
            case GROUP:
                allowedValues = new GroupAllowedValues(schedulerApplication, parameter, clientAllowedValues,
                        matterAllowedValues, clientPoolAllowedValues, user);
                break;
            case TEXT:
            case INTEGER:
            case BOOLEAN:
            case DATE_TIME:
            case DATE:
            case SERVER_FILE:
            case FILE_CONTENTS:
            case SERVER_FOLDER:
                allowedValues = new ParameterAllowedValues(schedulerApplication, parameter, clientAllowedValues,
                        matterAllowedValues, clientPoolAllowedValues);
                break;
            case LIBRARY_FILE:
                allowedValues = new LibraryFileAllowedValues(schedulerApplication, parameter, clientAllowedValues,
                        matterAllowedValues, clientPoolAllowedValues, user);
                break;
            case DATA_SET:
                // The dataset resolver is scoped to a matter id, which is null when no matter was
                // loaded.
                String matterId = matter == null ? null : matter.getId();
                allowedValues = new DataSetAllowedValues(schedulerApplication, parameter, clientAllowedValues,
                        matterAllowedValues, clientPoolAllowedValues, user, matterId, includeHiddenDatasets);
                break;
            case AZURE_STORAGE_ACCOUNT:
                DataRepositoryAllowedValues dataRepositoryAllowedValues = new DataRepositoryAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user);
                // Limits the repository resolver to Azure storage accounts; without this call its
                // type stays null and every repository type would be accepted.
                dataRepositoryAllowedValues.setType(DatasetType.AZURE_STORAGE_ACCOUNT);
                allowedValues = dataRepositoryAllowedValues;
                break;
            case LEGAL_HOLD:
                allowedValues = new LegalHoldAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user);
                break;
            case SCRIPTED:
                // Scripted resolvers get the full context: client, matter, library, workflow,
                // service ids and the submitted values.
                allowedValues = new ScriptedAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user,
                        client,
                        matter,
                        workflowLibrary,
                        workflowModel,
                        serviceIds,
                        parameterNameValueMap
                );
                break;
            case ECC_COMPUTER:
            case ECC_CONFIGURATION:
                allowedValues = new EccObjectAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user,
                        serviceIds,
                        parameterNameValueMap);
                break;
            case PROCESSING_PROFILE:
            case CONFIGURATION_PROFILE:
            case METADATA_PROFILE:
            case METADATA_IMPORT_PROFILE:
            case PLAYBOOK:
            case OCR_PROFILE:
            case IMAGING_PROFILE:
            case PRODUCTION_PROFILE:
                NuixProfileAllowedValues nuixProfileAllowedValues = new NuixProfileAllowedValues(schedulerApplication,
                        parameter,
                        clientAllowedValues,
                        matterAllowedValues,
                        clientPoolAllowedValues,
                        user);
                // The profile kind is passed through a setter after construction, taken from the
                // parameter's own type.
                nuixProfileAllowedValues.setFileType(parameter.getParameterType());
                allowedValues = nuixProfileAllowedValues;
                break;
            case TIMEZONE:
                allowedValues = new TimezoneAllowedValues(schedulerApplication, parameter, clientAllowedValues,
                        matterAllowedValues, clientPoolAllowedValues);
                break;
        }
        return allowedValues;
    }

    /**
     * Each lookup depends on the one before it: the library needs a loaded workflow, the client
     * needs a loaded matter, and the pools need a loaded client. A missing link leaves the later
     * fields unset. clientPools is set on every path, possibly to an empty set, so callers iterate
     * it without a null check.
     */
    private AllowedValueObjects getAllowedValueObjects(String workflowId, String matterId, LinkedHashMap<String, String> parameterNameValueMap) {
        AllowedValueObjects allowedValueObjects = new AllowedValueObjects();

        Workflow workflowModel = null;
        if (workflowId != null) {
            workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
            allowedValueObjects.setWorkflow(workflowModel);
        }

        WorkflowLibrary workflowLibrary = null;
        if (workflowModel != null) {
            workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflowModel.getLibraryId());
            allowedValueObjects.setWorkflowLibrary(workflowLibrary);
        }

        Matter matter = null;
        if (matterId != null) {
            matter = schedulerApplication.getClientResource().getMatter(matterId);
            allowedValueObjects.setMatter(matter);
        }

        Client client = null;
        if (matter != null) {
            client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            allowedValueObjects.setClient(client);
        }

        Set<ClientPool> clientPools = new HashSet<>();
        if (client != null) {
            // Pool ids whose pool lookup returns null are skipped, so only existing pools
            // contribute restrictions.
            Set<String> clientPoolsIds = schedulerApplication.getClientMatterDao().getClientPoolIdsWithClientId(client.getId());
            for (String clientPoolId : clientPoolsIds) {
                ClientPool clientPool = schedulerApplication.getClientMatterDao().getClientPool(clientPoolId);
                if (clientPool != null) {
                    clientPools.add(clientPool);
                }
            }
        }
        allowedValueObjects.setClientPools(clientPools);

        return allowedValueObjects;
    }

    /**
     * Starts from a copy of the first pool's list that has an entry for the name, then narrows it
     * with CollectionUtils.intersection for each later pool that also has one. Pools without an
     * entry do not narrow it. Example: if pool A lists x,y and pool B has no entry, the result is
     * a new list x,y. Returns null when no pool has an entry, including for an empty set, and null
     * means the pools impose no restriction.
     */
    private List<String> resolveClientPoolAllowedValues(Set<ClientPool> clientPools, String parameterName) {
        List<String> allowedValues = null;
        for (ClientPool clientPool : clientPools) {
            List<String> additionalValues = clientPool.getAllowedParameterValues().get(parameterName);
            if (additionalValues != null) {
                if (allowedValues == null) {
                    // Copied so that the list returned is not the pool's own list object.
                    allowedValues = new ArrayList<>(additionalValues);
                } else {
                    allowedValues = CollectionUtils.intersection(allowedValues, additionalValues);
                }
            }
        }
        return allowedValues;
    }

    /**
     * Turns the items into their values and checks them with ignoreException true, so an empty or
     * null item list passes; only a value that names a script engine throws.
     */
    public void verifyAllowedValues(Parameter parameter, List<AllowedValueItem> allowedValueItems) {
        List<String> allowedValues = new ArrayList<>();
        if (allowedValueItems != null) {
            for (AllowedValueItem allowedValueItem : allowedValueItems) {
                allowedValues.add(allowedValueItem.getValue());
            }
        }
        verifyAllowedValues(parameter, true, allowedValues);
    }

    /**
     * A null list is not checked at all. An empty list is logged and throws unless ignoreException
     * is set. Any value for which ScriptUtils.getScriptEngineName returns non-null throws, even
     * when ignoreException is true.
     */
    public void verifyAllowedValues(Parameter parameter, boolean ignoreException, List<String> allowedValues) {
        if (allowedValues != null) {
            String parameterNameFriendlyName = parameter.getFriendlyNameAndName();
            if (allowedValues.size() == 0 && !ignoreException) {
                LOGGER.error("Cannot evaluate parameter " + parameterNameFriendlyName + ". No values are allowed.");
                throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorParameterNoValuesAllowed", parameterNameFriendlyName));
            }
            for (String allowedValue : allowedValues) {
                String scriptEngineName = ScriptUtils.getScriptEngineName(allowedValue);
                if (scriptEngineName != null) {
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ScripedAllowedValuesAreNotSupported", parameterNameFriendlyName));
                }
            }
        }
    }

    /**
     * Convenience overload with ignoreException false, so a resolved list that comes back empty
     * throws IllegalArgumentException.
     */
    public Map<String, List<String>> getAllowedSessionParameterValues(BearerUser user, String matterId, String workflowId, Set<String> parameterNames, LinkedHashMap<String, String> parameterNameValueMap) {
        return getAllowedSessionParameterValues(user, matterId, workflowId, parameterNames, parameterNameValueMap, false);
    }
}
