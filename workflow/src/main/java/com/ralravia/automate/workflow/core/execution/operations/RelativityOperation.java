/*
 * Shared base for Relativity workflow steps. It clears the case requirement, builds a
 * RelativityClient from workflow parameters, and checks that the deployed licence covers the
 * target Relativity instance. The client settings come from parameters: hostname, endpoint type,
 * credentials, trusted certificate fingerprints, authentication method and REST version.
 * Subclasses call initializeRelativityClient and then assertRelativityInstanceLicensed before they
 * use relativityRestClient.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ThirdPartyProduct;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.ThirdPartyLicense;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class RelativityOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityOperation.class);
    
    /**
     * Stays null until initializeRelativityClient runs. Being transient, it is rebuilt on each run
     * rather than serialized with the operation's settings.
     */
    protected transient RelativityClient relativityRestClient;

    public RelativityOperation() {
        this.requiresCase = false;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    /**
     * This overload uses the given REST version and always rejects RSAPI.
     */
    protected void initializeRelativityClient(RelativityRestVersion relativityRestVersion)
            throws ParameterException, IOException, GeneralSecurityException {
        initializeRelativityClient(relativityRestVersion, false);
    }

    /**
     * This overload takes the REST version from the workflow parameter and lets the caller allow
     * or reject RSAPI.
     */
    protected void initializeRelativityClient(boolean supportRSApi)
            throws ParameterException, IOException, GeneralSecurityException {
        initializeRelativityClient(null, supportRSApi);
    }

    protected void initializeRelativityClient(RelativityRestVersion relativityRestVersion, boolean supportRSApi)
            throws ParameterException, IOException, GeneralSecurityException {
        String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
        String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
        String relativityUsername =  executionContext.evalParameters("{wfn_relativity_username}", this);
        // The password and fingerprints are read through evalProtectedParameter, unlike the plain
        // settings above.
        String relativityPassword =  executionContext.evalProtectedParameter("{wfn_relativity_password}");
        // The parameter holds a JSON collection of fingerprints, which is copied into a HashSet.
        // Anything other than a JSON collection fails the cast.
        Set<String> whitelistedCertFingerprints = new HashSet<String>((Collection<String>) SerializationUtils.fromJson(executionContext.evalProtectedParameter("{wfn_relativity_whitelisted_cert_fingerprints}")));
        // The default stays in effect when the stored method name is not a valid enum constant.
        // That failure is only logged and does not stop setup.
        ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;
        String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}", this);
        try {
            authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);
        } catch (Exception e) {
            LOGGER.error("Failed to parse authentication method with value " + authenticationMethodString + " for relativity", e);
        }

        // When no version is passed, the parameter decides it. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if(relativityRestVersion == null){
            relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
        }

        // An RSAPI configuration is refused unless the caller allowed it. For example, the
        // workspace-group step passes false, so RSAPI fails there with an IOException.
        if(!supportRSApi && relativityRestVersion == RelativityRestVersion.RSAPI){
            throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
        }

        // An unknown endpoint type name throws IllegalArgumentException from valueOf before the
        // client is built.
        this.relativityRestClient = RelativityClient.getInstance(
                relativityRestVersion,
                EndpointType.valueOf(relativityEndpointType),
                relativityHostname,
                relativityUsername,
                relativityPassword,
                whitelistedCertFingerprints,
                new DummyLogChannel(),
                authenticationMethod);
    }

    /**
     * The check passes on the first RELATIVITY_REVIEW licence whose ID is "*" or contains the
     * instance ID, ignoring case. For example, a licence ID of "ABC-1;XYZ-9" with the instance
     * "xyz-9" passes; otherwise a LicenseException is thrown.
     */
    protected void assertRelativityInstanceLicensed() throws LicenseException {
        String relativityInstanceId;
        try {
            relativityInstanceId = executionContext.evalParameters("{wfn_relativity_instance_id}", this);
        } catch (ParameterException e) {
            throw new LicenseException("Could not retrieve Relativity instance ID");
        }
        try {
            LicenceInfo licenseInfo = executionContext.getDeployedLicenceInfo();
            // A null licence list falls through to the "not licensed" exception below.
            if (licenseInfo.getThirdPartyLicenses() != null) {
                for (ThirdPartyLicense thirdPartyLicense : licenseInfo.getThirdPartyLicenses()) {
                    if (thirdPartyLicense.getThirdPartyProductType().equals(ThirdPartyProduct.RELATIVITY_REVIEW)) {
                        if (thirdPartyLicense.getId().equals("*")) {
                            return;
                        } else if (thirdPartyLicense.getId().toLowerCase().contains(relativityInstanceId.toLowerCase())) {
                            return;
                        }
                    }
                }
            }
            // This is reached only when no licence returned early, which includes the case of an
            // empty or null list.
            throw new LicenseException("The Relativity service is not licensed for " + relativityInstanceId);
        } catch (IOException e) {
            LOGGER.warn("Cannot get licenseInfo", e);
            throw new LicenseException("Could not validate Relativity instance license");
        }
    }
}
