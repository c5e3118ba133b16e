package com.ralravia.automate.utils.api.automatelicense;

import com.ralravia.automate.utils.utilization.DiagnosticLevel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The licence id and key to activate the product licence with, and the diagnostic level to use.
 */
public class Credentials {
    /**
     * These annotations only describe the fields in the OpenAPI document and check nothing; a
     * field that is never set stays null, and the getters return it unchanged.
     */
    @Schema(description = "Licence ID")
    private String licenseId;
    @Schema(description = "Licence key")
    private String licenseKey;
    @Schema(description = "Diagnostic level")
    private DiagnosticLevel diagnosticLevel;

    public String getLicenseId() {
        return licenseId;
    }
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }
    public String getLicenseKey() {
        return licenseKey;
    }
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }
    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }
}
