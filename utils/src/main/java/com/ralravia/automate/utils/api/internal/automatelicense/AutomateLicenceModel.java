/*
 * Holds one licence record, with its info, credentials, legacy licence, status and diagnostic
 * settings, on top of the permission set from its base model. clone starts from the base copy,
 * which already has its own permission set, then puts in copies of status, credentials, licence
 * info and legacy licence made by their own clone methods. removeSensitiveInformation instead
 * clears the key, the signature and the legacy licence in place.
 */
package com.ralravia.automate.utils.api.internal.automatelicense;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.licence.Licence;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class AutomateLicenceModel extends UserPermissionModel implements Serializable, Cloneable {
    public static final transient String DEFAULT_ID = "00000001-6811-44ed-9f38-c2409bccdfc4";
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AutomateLicenceModel.class);

    @Schema(description = "Automate License ID", example = "11111111-1111-1111-1111-111111111111")
    private String id = DEFAULT_ID;

    @Schema(description = "Automate License Info")
    private LicenceInfo licenceInfo;

    @Schema(description = "Automate License Credentials")
    private Credentials credentials;

    @Schema(description = "Automate Legacy License")
    private Licence legacyLicence;

    @Schema(description = "Automate License Status")
    private Status status;

    @Schema(description = "Automate License Diagnostic Key ID")
    private String diagnosticKeyId;

    @Schema(description = "Automate License Diagnostic Level")
    private DiagnosticLevel diagnosticLevel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LicenceInfo getLicenceInfo() {
        return licenceInfo;
    }

    public void setLicenceInfo(LicenceInfo licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Licence getLegacyLicence() {
        return legacyLicence;
    }

    public void setLegacyLicence(Licence legacyLicence) {
        this.legacyLicence = legacyLicence;
    }

    @Override
    public AutomateLicenceModel clone() {
        AutomateLicenceModel clonedObject = null;

        // The base clone copies every field by reference and gives the copy its own permission
        // set; fields not replaced below, such as diagnosticKeyId and diagnosticLevel, stay shared
        // with this model.
        clonedObject = (AutomateLicenceModel) super.clone();

        // Deep clone
        clonedObject.setStatus(new Status());
        // Because a fresh Status is set just above, the copy holds an UNKNOWN status even when
        // this model's status is null.
        if (status != null) {
            clonedObject.setStatus(status.clone());
        }
        if (credentials != null) {
            clonedObject.setCredentials(credentials.clone());
        }
        if (licenceInfo != null) {
            clonedObject.setLicenceInfo(licenceInfo.clone());
        }
        if (legacyLicence != null) {
            // If Licence.clone throws, the error is logged and the copy keeps the same legacy
            // licence object it got from the base clone.
            try {
                clonedObject.setLegacyLicence(legacyLicence.clone());
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Unexpected error", e);
            }
        }

        return clonedObject;
    }

    /**
     * Works in place on the objects the fields point to, so any other holder of the same
     * credentials or licence info sees the key and signature cleared; null credentials or info are
     * skipped.
     */
    public void removeSensitiveInformation() {
        if (credentials != null) {
            credentials.setLicenseKey(null);
        }
        legacyLicence = null;

        if (licenceInfo != null) {
            licenceInfo.setSignature(null);
        }
    }

    public Status getStatus() {
        // The first read stores a new UNKNOWN Status in the field, so this getter changes the
        // model's state.
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDiagnosticKeyId() {
        return diagnosticKeyId;
    }

    public void setDiagnosticKeyId(String diagnosticKeyId) {
        this.diagnosticKeyId = diagnosticKeyId;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }
}
