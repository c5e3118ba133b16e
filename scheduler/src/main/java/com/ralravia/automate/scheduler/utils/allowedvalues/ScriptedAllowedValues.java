/*
 * Computes the allowed values of a scripted job parameter by running a script and narrowing the
 * base class's allowed list with the script's output. The constructor captures the submitting
 * user, client, matter, workflow and already-entered parameter values.
 * getAllowedSessionParameterValues then builds a placeholder map from the default execution
 * profile and resource pool, the workflow's static parameters and the submitted values. It also
 * builds REST connection settings for the scheduler itself plus any signed-in Relativity, Discover
 * or Gen AI services named in serviceIds. Three static helpers turn each service session into a
 * RestApplicationConfiguration, and isParameterTypePresent decides whether some script failures
 * are rethrown.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.DiscoverServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.GenAiServiceSession;
import com.ralravia.automate.scheduler.security.thirdparty.RelativityServiceSession;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.exceptions.DiscoverSettingsNotDefinedException;
import com.ralravia.automate.utils.exceptions.RelativitySettingsNotDefinedException;
import com.ralravia.automate.utils.general.CollectionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JwtUtils;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.script.RestApplication;
import com.ralravia.automate.workflow.core.execution.script.RestApplicationConfiguration;
import com.ralravia.automate.workflow.core.execution.script.RestApplicationsConfiguration;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.utils.general.ScriptUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

public class ScriptedAllowedValues extends ParameterAllowedValues
{
    /**
     * Shared message bundle used to build every localized error text thrown by this class.
     */
    protected static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    protected BearerUser user;
    protected Client client;
    protected Matter matter;
    protected WorkflowLibrary workflowLibrary;
    protected Workflow workflowModel;
    /**
     * Values the user has already entered for the job; copied into the script's parameter map
     * last, so they override a static workflow parameter of the same name.
     */
    protected LinkedHashMap<String, String> parameterNameValueMap;
    /**
     * Maps service parameter types to the chosen service ID; only the RELATIVITY_SERVICE,
     * DISCOVER_SERVICE and GEN_AI_SERVICE entries are read, and a missing or empty ID skips that
     * service.
     */
    protected Map<ParameterType, String> serviceIds;

    public ScriptedAllowedValues(SchedulerApplication schedulerApplication,
            Parameter parameter,
            List<String> clientAllowedValues,
            List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues,
            BearerUser user,
            Client client,
            Matter matter,
            WorkflowLibrary workflowLibrary,
            Workflow workflowModel,
            Map<ParameterType, String> serviceIds,
            LinkedHashMap<String, String> parameterNameValueMap)
    {
        // The scope lists go to the base class, whose allowed-values result is later narrowed by
        // what the script returns.
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.client = client;
        this.matter = matter;
        this.workflowLibrary = workflowLibrary;
        this.workflowModel = workflowModel;
        this.parameterNameValueMap = parameterNameValueMap;
        this.user = user;
        this.serviceIds = serviceIds;
    }

    @Override
    protected List<String> getAllowedSessionParameterValues()
    {
        // Base allowed values from the parameter and its scope lists; a null result makes the
        // script's list the final answer (see the end of the method).
        List<String> allowedValues = super.getAllowedSessionParameterValues();
        List<String> evaluatedAllowedValues = new ArrayList<String>();

        try
        {
            // A TimeoutException from the script call is reported with the ScriptTimeout message
            // below.
            long allowedParameterValuesScriptTimeout = schedulerApplication.getConfiguration().getAllowedParameterValuesScriptTimeout();

            FileLibraryFile libraryFile = null;
            // When the script lives in the file library it is loaded by ID; a missing file raises
            // IllegalArgumentException, which the final catch logs and rethrows with the same
            // message.
            if (parameter.isUseLibraryFile())
            {
                libraryFile = schedulerApplication.getFileLibraryResource().getScriptFile(parameter.getLibraryFileId());
                if (libraryFile == null)
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), iu.getFormattedString("ScriptUtils.ScriptDoesNotExistAsFile", String.valueOf(parameter.getLibraryFileId()))));
            }

            // The ordered map keeps the execution profile and resource pool parameters in insertion order.
            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            // Each of the four placeholders always gets a value; a name stays empty when its
            // lookup returns null.
            String defaultExecutionProfileId = "";
            String defaultExecutionProfileName = "";
            String defaultResourcePoolId = "";
            String defaultResourcePoolName = "";
            // The matter default wins over the client default; e.g. matter ID "" and client ID
            // "ep2" yields "ep2", and if both are null or empty the lookup runs with the empty ID.
            if (matter != null && matter.getDefaultExecutionProfileId() != null && !matter.getDefaultExecutionProfileId().equals("")) {
                defaultExecutionProfileId = matter.getDefaultExecutionProfileId();
            } else if (client != null && client.getDefaultExecutionProfileId() != null && !client.getDefaultExecutionProfileId().equals("")) {
                defaultExecutionProfileId = client.getDefaultExecutionProfileId();
            }
            // The lookup may return null when no profile has that ID, leaving the name placeholder
            // empty.
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(defaultExecutionProfileId);
            if (executionProfile != null) {
                defaultExecutionProfileName = executionProfile.getName();
            }
            // Same matter-then-client fallback as for the execution profile.
            if (matter != null && matter.getDefaultResourcePoolId() != null && !matter.getDefaultResourcePoolId().equals("")) {
                defaultResourcePoolId = matter.getDefaultResourcePoolId();
            } else if (client != null && client.getDefaultResourcePoolId() != null && !client.getDefaultResourcePoolId().equals("")) {
                defaultResourcePoolId = client.getDefaultResourcePoolId();
            }
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(defaultResourcePoolId);
            if (resourcePool != null) {
                defaultResourcePoolName = resourcePool.getName();
            }
            parameters.put("{default_execution_profile_id}", defaultExecutionProfileId);
            parameters.put("{default_execution_profile_name}", defaultExecutionProfileName);
            parameters.put("{default_resource_pool_id}", defaultResourcePoolId);
            parameters.put("{default_resource_pool_name}", defaultResourcePoolName);

            // Add to map all the static parameters in workflow
            if (workflowModel != null && workflowModel.getOperationsXml() != null)
            {
                // Parses the workflow's operations XML through the serializer's cache to reach its
                // static parameters.
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowModel.getOperationsXml());

                List<Parameter> staticParameters = immutableWorkflow.getStaticParameters();
                for (Parameter staticParameter : staticParameters)
                {
                    // Sensitive static values are replaced by the mask constant, so the script
                    // never receives the real value.
                    String parameterValue = (staticParameter.isSensitive()) ? com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE : staticParameter.getValue();
                    parameters.put(staticParameter.getName(), parameterValue);
                }
            }

            // Add to map the parameters already submitted in Job
            if (parameterNameValueMap != null)
            {
                // Put after the static parameters, so a submitted value replaces a static one with
                // the same name.
                parameters.putAll(parameterNameValueMap);
            }

            // Holds connection settings per RestApplication; the scheduler's own API entry is
            // always added, third-party entries only for signed-in sessions.
            RestApplicationsConfiguration restApplicationsConfiguration = new RestApplicationsConfiguration();

            // Automate REST API connection details
            RestApplicationConfiguration automateRestApplicationConfiguration = new RestApplicationConfiguration();
            automateRestApplicationConfiguration.setBaseUrl(schedulerApplication.getConfiguration().getLoopbackUrl());
            automateRestApplicationConfiguration.setFingerprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());
            // A new ephemeral API key is created for the user on every evaluation, and its bearer
            // token is the secret for calls to the loopback URL.
            automateRestApplicationConfiguration.setSecret(schedulerApplication.getApiKeyResource().addEphemeralApiKey(user).getBearerToken());
            restApplicationsConfiguration.getConfigurations().put(RestApplication.AUTOMATE, automateRestApplicationConfiguration);

            // Get Relativity session if exists and add to map
            if (serviceIds != null)
            {
                String relativityServiceId = serviceIds.get(ParameterType.RELATIVITY_SERVICE);
                // A blank or absent ID skips the service, and a session that is not signed in is
                // also left out, so the script gets no entry for it.
                if (relativityServiceId != null && relativityServiceId.length() > 0)
                {
                    // The session is cast to the type implied by the map key; any other session
                    // type throws ClassCastException, which the last catch turns into
                    // IllegalArgumentException.
                    RelativityServiceSession relativityServiceSession = (RelativityServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(relativityServiceId, user.getId());
                    if (relativityServiceSession.getSignedIn())
                    {
                        RestApplicationConfiguration relativityRestApplicationConfiguration = getRelativityRestApplicationConfiguration(relativityServiceSession);

                        restApplicationsConfiguration.getConfigurations().put(RestApplication.RELATIVITY, relativityRestApplicationConfiguration);
                    }
                }

                // Get Discover session if exists and add to map
                String discoverServiceId = serviceIds.get(ParameterType.DISCOVER_SERVICE);
                if (discoverServiceId != null && discoverServiceId.length() > 0)
                {
                    DiscoverServiceSession discoverServiceSession = (DiscoverServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(discoverServiceId, user.getId());
                    if (discoverServiceSession.getSignedIn())
                    {
                        RestApplicationConfiguration discoverRestApplicationConfiguration = getDiscoverRestApplicationConfiguration(discoverServiceSession);

                        restApplicationsConfiguration.getConfigurations().put(RestApplication.DISCOVER, discoverRestApplicationConfiguration);
                    }
                }

                // Get Gen AI session if exists and add to map
                String genAiServiceId = serviceIds.get(ParameterType.GEN_AI_SERVICE);
                if (genAiServiceId != null && genAiServiceId.length() > 0)
                {
                    GenAiServiceSession genAiServiceSession = (GenAiServiceSession) schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(genAiServiceId, user.getId());
                    if (genAiServiceSession.getSignedIn())
                    {
                        RestApplicationConfiguration genAiApplicationConfiguration = getGenAiApplicationConfiguration(genAiServiceSession);

                        restApplicationsConfiguration.getConfigurations().put(RestApplication.GEN_AI, genAiApplicationConfiguration);
                    }
                }
            }

            // Runs the script with every gathered input; values are added only if the call returns
            // normally, so any failure leaves this list empty.
            evaluatedAllowedValues.addAll(ScriptUtils.getScriptAllowedValues(allowedParameterValuesScriptTimeout, user.getName(), parameter, client, matter, workflowLibrary, workflowModel, parameters, libraryFile, restApplicationsConfiguration));
        }
        catch (IOException | ScriptException e)
        {
            // The two missing-settings causes are looked for two levels down the cause chain; such
            // an error is rethrown only when the workflow has no session parameter of the matching
            // service type, otherwise it is swallowed and the evaluated list stays empty.
            if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof RelativitySettingsNotDefinedException)
            {
                boolean isRelativityParameterServicePresent = isParameterTypePresent(ParameterType.RELATIVITY_SERVICE);
                if (! isRelativityParameterServicePresent)
                {
                    LOGGER.error("Cannot evaluate scripted parameter " + parameter.getName(), e.getCause().getCause());
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), e.getCause().getCause().getMessage()));
                }
            }
            else if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof DiscoverSettingsNotDefinedException)
            {
                boolean isDiscoverServiceParameterPresent = isParameterTypePresent(ParameterType.DISCOVER_SERVICE);
                if (! isDiscoverServiceParameterPresent)
                {
                    LOGGER.error("Cannot evaluate scripted parameter " + parameter.getName(), e.getCause().getCause());
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), e.getCause().getCause().getMessage()));
                }
            }
            else
            {
                LOGGER.error("Cannot evaluate scripted parameter " + parameter.getName(), e);
                throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), e.getMessage()));
            }
        }
        catch (NullPointerException e)
        {
            // A NullPointerException during evaluation is reported with the NoValueReturned
            // message rather than its own text.
            LOGGER.error("Cannot evaluate scripted parameter " + parameter.getName(), e);
            throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), iu.getString("ScriptUtils.NoValueReturned")));
        }
        catch (TimeoutException e)
        {
            LOGGER.error("Cannot evaluate parameter " + parameter.getName() + " because script did not complete in time");
            throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingScriptedParameter", parameter.getName(), iu.getString("ScriptUtils.ScriptTimeout")));
        }
        catch (Exception e)
        {
            // Any other failure, including the missing-library-file error above and a
            // ClassCastException from a session cast, is rethrown with only its message; the
            // original type and cause are logged, not propagated.
            LOGGER.error("Cannot evaluate scripted parameter " + parameter.getName(), e);
            throw new IllegalArgumentException(e.getMessage());
        }

        // Final result: the script's values alone when the base list is null, otherwise the base
        // list narrowed by CollectionUtils.intersection with the script's values.
        if (allowedValues == null)
        {
            allowedValues = new ArrayList<>(evaluatedAllowedValues);
        }
        else
        {
            allowedValues = CollectionUtils.intersection(allowedValues, evaluatedAllowedValues);
        }

        return allowedValues;
    }

    @NotNull
    private static RestApplicationConfiguration getDiscoverRestApplicationConfiguration(DiscoverServiceSession discoverServiceSession)
    {
        RestApplicationConfiguration discoverRestApplicationConfiguration = new RestApplicationConfiguration();
        DiscoverService discoverService = discoverServiceSession.getService();
        DiscoverUserCredential discoverUserCredential = discoverServiceSession.getUserCredential();

        String apiToken = discoverUserCredential.getToken();
        String hostname = discoverService.getHostname();
        Map claims = JwtUtils.getTokenClaimsNoVerify(apiToken);
        // A claims map without apiUrl throws NullPointerException here. The slash after the
        // hostname in the check means hostname "h1" rejects an apiUrl whose host is "h10"; only
        // the URL is lowercased, with Locale.ROOT.
        String apiUrl = claims.get("apiUrl").toString();
        if (apiUrl.toLowerCase(Locale.ROOT).startsWith("http://" + hostname + "/") || apiUrl.toLowerCase(Locale.ROOT).startsWith("https://" + hostname + "/"))
        {
            // valid
        }
        else
        {
            LOGGER.error(iu.getFormattedString("DiscoverRestClient.Error.InvalidHostname", apiUrl, hostname));

            // Blank out bearer token because of invalid hostname
            hostname = null;
            apiToken = null;
        }

        // On a mismatch the base URL is still set, but the secret is null, so the configuration
        // carries no token.
        discoverRestApplicationConfiguration.setBaseUrl(apiUrl);
        discoverRestApplicationConfiguration.setSecret(apiToken);
        discoverRestApplicationConfiguration.setAuthenticationMethod(discoverService.getAuthenticationMethod());
        // The fingerprint stays null when there are none; with several whitelisted fingerprints
        // only the first one the set's iterator yields is kept.
        discoverRestApplicationConfiguration.setFingerprint(null);
        Set<String> fingerprints = discoverServiceSession.getWhitelistedCertFingerprints();
        if (fingerprints != null && !fingerprints.isEmpty())
        {
            discoverRestApplicationConfiguration.setFingerprint(fingerprints.iterator().next());
        }
        return discoverRestApplicationConfiguration;
    }

    /**
     * Passes the whole service object with the user's credential attached instead of a URL and
     * secret; the credential is set on the object returned by clone(), not on the session's own
     * service.
     */
    @NotNull
    private static RestApplicationConfiguration getGenAiApplicationConfiguration(GenAiServiceSession genAiServiceSession)
    {
        RestApplicationConfiguration genAiApplicationConfiguration = new RestApplicationConfiguration();
        GenAiService genAiService = genAiServiceSession.getService().clone();
        GenAiUserCredential userCredential = genAiServiceSession.getUserCredential();
        genAiService.setUserCredential(userCredential);
        genAiApplicationConfiguration.setThirdPartyService(genAiService);
        return genAiApplicationConfiguration;
    }

    @NotNull
    private static RestApplicationConfiguration getRelativityRestApplicationConfiguration(RelativityServiceSession relativityServiceSession)
    {
        RestApplicationConfiguration relativityRestApplicationConfiguration = new RestApplicationConfiguration();
        RelativityService relativityService = relativityServiceSession.getService();
        RelativityUserCredential relativityUserCredential = relativityServiceSession.getUserCredential();
        String baseUrl;
        if (relativityService.getEndpointType() == EndpointType.HTTP)
        {
            baseUrl = "http://";
        }
        else
        {
            baseUrl = "https://";
        }
        baseUrl = baseUrl + relativityService.getHostname();
        relativityRestApplicationConfiguration.setBaseUrl(baseUrl);
        relativityRestApplicationConfiguration.setAuthenticationMethod(relativityService.getAuthenticationMethod());
        relativityRestApplicationConfiguration.setUsername(relativityUserCredential.getUsername());

        // OIDC authorization-code services send the stored token as the secret; every other
        // authentication method sends the password.
        switch (relativityService.getAuthenticationMethod())
        {
            case OIDC_AUTHORIZATION_CODE:
                relativityRestApplicationConfiguration.setSecret(relativityUserCredential.getToken());
                break;
            default:
                relativityRestApplicationConfiguration.setSecret(relativityUserCredential.getPassword());
                break;
        }

        // As for Discover, only the first fingerprint from the iterator is kept, and none leaves
        // it null.
        relativityRestApplicationConfiguration.setFingerprint(null);
        Set<String> fingerprints = relativityServiceSession.getWhitelistedCertFingerprints();
        if (fingerprints != null && !fingerprints.isEmpty())
        {
            relativityRestApplicationConfiguration.setFingerprint(fingerprints.iterator().next());
        }
        return relativityRestApplicationConfiguration;
    }

    /**
     * True only if the workflow declares a session parameter of the given type; a null workflow
     * counts as absent.
     */
    private boolean isParameterTypePresent(ParameterType parameterType)
    {
        if (workflowModel == null)
        {
            return false;
        }
        for (Parameter parameter : workflowModel.getSessionParameters())
        {
            if (parameter.getParameterType() == parameterType)
            {
                return true;
            }
        }
        return false;
    }
}
