/*
 * Builds the session-start event of a licence session with details of the engine licence: the
 * licence details parsed from JSON, the engine version, the worker count and short name, the first
 * fingerprint, and the licence id and owner. Subclasses supply the rest of the session. This class
 * only keeps the licence and engine version passed to its constructor.
 */
package com.ralravia.automate.workflow.core.licence;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Format;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.workflow.core.utils.nuix.NuixLicenceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.Licence;

public abstract class NuixLicenceSession extends LicenceSession {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSession.class);

    private Licence nuixLicence;
    private String nuixVersion;


    public NuixLicenceSession(Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicence,
                              Product product, String productVersion, String nuixVersion,
                              Key key, DiagnosticLevel diagnosticLevel) {
        super(credentials, licenceInfo, product, productVersion, key, diagnosticLevel);

        this.nuixLicence = nuixLicence;
        this.nuixVersion = nuixVersion;
    }

    @Override
    public EventInfo getSessionStartEvent() {
        EventInfo eventInfo = super.getSessionStartEvent();
        // Copies the base properties into a new map, so the event's own map is replaced only by
        // setProperties at the end.
        Map<String, Object> properties = new HashMap<>(eventInfo.getProperties());
        try {
            Gson gson = new Gson();
            // The details come from the shared factory's licence, not from this session's
            // nuixLicence field.
            Map nuixLicenceDetails = gson.fromJson(NuixLicenceFactory.getInstance().getSoftwareDetails(Format.JSON), Map.class);
            properties.put("nuixLicenseDetails", nuixLicenceDetails);
        } catch (Exception e) {
            LOGGER.warn("Cannot parse Engine license details");
            properties.put("nuixLicenseDetails", NuixLicenceFactory.getInstance().getSoftwareDetails());
        }
        properties.put("nuixVersion", nuixVersion);
        if (nuixLicence != null) {
            // Errors from these licence calls are recorded under nuixLicenseException instead of
            // stopping the event.
            try {
                properties.put("nuixWorkersCount", nuixLicence.getWorkers());
                properties.put("nuixLicenseShortName", nuixLicence.getShortName());
            } catch (Exception e) {
                properties.put("nuixLicenseException", ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }
        Set<String> fingerprints = NuixLicenceUtils.getLicenceFingerprint(nuixLicence);
        String nuixLicenseFingerprint = "";
        // Only the first fingerprint in the set's iteration order is sent; when there is none, an
        // empty string is sent.
        if (!fingerprints.isEmpty()) {
            nuixLicenseFingerprint = fingerprints.iterator().next();
        }
        properties.put("nuixLicenseFingerprint", nuixLicenseFingerprint);
        // putAll replaces any earlier property of the same name.
        properties.putAll(NuixLicenceUtils.getLicenseIdAndOwner(nuixLicence));

        eventInfo.setProperties(properties);

        return eventInfo;
    }

}
