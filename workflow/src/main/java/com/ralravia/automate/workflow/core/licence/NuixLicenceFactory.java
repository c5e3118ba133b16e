/*
 * Keeps one shared licence factory that holds the engine Licence and derives, caches and logs from
 * it the fingerprint set, the details text for each format and a short licence id. getInstance
 * creates the shared instance, and when given a context with utilities it fills in the licence,
 * but only while no licence is set yet. setNuixLicence replaces the licence and drops the cached
 * fingerprints and details. The id is read from the JSON details, so it also goes through the
 * details cache.
 */
package com.ralravia.automate.workflow.core.licence;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.LicenceFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Format;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.nuix.NuixLicenceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.Licence;

public class NuixLicenceFactory extends LicenceFactory{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceFactory.class);

    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Created on the first getInstance call; the public constructor still allows separate
     * instances.
     */
    private static NuixLicenceFactory instance;

    private Licence nuixLicence;

    private Set<String> softwareSysIds = null;
    /**
     * Keyed by output format; each format is filled on its first request.
     */
    private Map<Format, String> softwareDetails = null;
    private String nuixLicenceId;


    public NuixLicenceFactory() {
        softwareDetails = new HashMap<>();
    }

    /**
     * Returns the shared instance without touching its licence.
     */
    public static NuixLicenceFactory getInstance() {
        return getInstance(null);
    }

    public static NuixLicenceFactory getInstance(ExecutionContext executionContext) {
        synchronized (NuixLicenceFactory.class) {
            if (instance == null) {
                instance = new NuixLicenceFactory();
            }
        }

        // The licence is taken from a context only once; later contexts with other utilities do
        // not replace it, and only setNuixLicence does.
        if (executionContext != null && instance.nuixLicence == null && executionContext.nuixUtilities != null) {
            instance.nuixLicence = executionContext.nuixUtilities.getLicence();
        }

        return instance;
    }

    @Override
    public Set<String> getSoftwareSysIds() {
        if (softwareSysIds == null) {
            softwareSysIds = NuixLicenceUtils.getLicenceFingerprint(nuixLicence);
            LOGGER.info("Software IDs: " + SerializationUtils.toJson(softwareSysIds));
        }
        return softwareSysIds;
    }

    public String getSoftwareDetails() {
        return getSoftwareDetails(Format.TEXT);
    }

    public String getSoftwareDetails(Format format) {
        // A null result is not remembered, so it is fetched again on the next call.
        if (softwareDetails.get(format) == null) {
            softwareDetails.put(format, NuixLicenceUtils.getLicenceDetails(nuixLicence, format));
            LOGGER.info("Software details: " + softwareDetails);
        }
        return softwareDetails.get(format);
    }

    public void setNuixLicence(Licence nuixLicence) {
        this.nuixLicence = nuixLicence;
        softwareSysIds = null;
        softwareDetails.clear();
    }

    public Licence getNuixLicence() {
        return nuixLicence;
    }
    
    public String getNuixLicenceId() {
    	if(nuixLicenceId == null) {
    		Map licenseProperties = SerializationUtils.fromJson(getSoftwareDetails(Format.JSON), Map.class);
    		
    		// Keep only the last '@'-separated part of the licence ID
			nuixLicenceId = String.valueOf(licenseProperties.get("id"));
			// For example, an id of "a@b@c" keeps "c", an id with no '@' is kept whole, and "x@"
			// keeps "x" because split drops trailing empty parts. If the JSON has no "id" entry,
			// String.valueOf gives the text "null".
			String[] splits = nuixLicenceId.split("@");
			nuixLicenceId = splits[splits.length - 1];
		}

        return nuixLicenceId;
    }
}
