/*
 * Carries an Automate licence record for the API: an ID, licence details, a status and diagnostic
 * settings, plus the user permissions inherited from UserPermissionModel. One constructor fills
 * every field from an AutomateLicenceModel. cloneLimited builds a reduced copy that keeps the ID,
 * a limited licence-info clone, the permissions and a limited status, and leaves both diagnostic
 * fields null.
 */
package com.ralravia.automate.utils.api.automatelicense;

import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class AutomateLicence extends UserPermissionModel implements Serializable, Cloneable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AutomateLicence.class);
    /**
     * Although marked transient, this constant is static, so it is never part of an instance's
     * serialized state either way.
     */
    public static final transient String DEFAULT_ID = "00000001-6811-44ed-9f38-c2409bccdfc4";

    @Schema(description = "Automate License ID", example = "11111111-1111-1111-1111-111111111111")
    private String           id;
    @Schema(description = "Automate License Info")
    private LicenceInfo      licenceInfo;
    @Schema(description = "Automate License Status")
    private Status           status;
    @Schema(description = "Automate License Diagnostic Key ID")
    private String           diagnosticKeyId;
    @Schema(description = "Automate License Diagnostic Level")
    private DiagnosticLevel  diagnosticLevel;

    public AutomateLicence() {
    }

    /**
     * The five fields are taken straight from the model's getters; inherited user permissions are
     * not set by this constructor.
     */
    public AutomateLicence(AutomateLicenceModel r) {
        this.id = r.getId();
        this.licenceInfo = r.getLicenceInfo();
        this.status = r.getStatus();
        this.diagnosticKeyId = r.getDiagnosticKeyId();
        this.diagnosticLevel = r.getDiagnosticLevel();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LicenceInfo getLicenceInfo() {
        return this.licenceInfo;
    }

    public void setLicenceInfo(LicenceInfo licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDiagnosticKeyId() {
        return this.diagnosticKeyId;
    }

    public void setDiagnosticKeyId(String diagnosticKeyId) {
        this.diagnosticKeyId = diagnosticKeyId;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return this.diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }

    /**
     * licenceInfo is dereferenced without a null check, so it must be set before calling this.
     * status is optional and stays null in the copy when it is null here.
     */
    public AutomateLicence cloneLimited() {
        AutomateLicence limited = new AutomateLicence();
        limited.id = id;
        limited.licenceInfo = licenceInfo.cloneLimited();
        limited.setUserPermissions(cloneUserPermissions());

        // copy status
        if (status != null) {
            limited.setStatus(status.cloneLimited());
        }

        return limited;
    }

}
