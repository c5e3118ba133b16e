/*
 * Describes one workflow operation for the API: name, alias, notes, options, progress weight, and
 * flags for disabled, soft fail, warning suppression, worker use, skipping and field overwrite.
 * Boxed setters turn null into false so the primitive flags never see a null.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.PrintableOption;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Operation implements Serializable {

    @Schema(description = "Operation Notes", example="Sample notes for the operation")
    private String notes;

    /**
     * A primitive double, so an unset weight reads as 0.0.
     */
    @Schema(description = "Progress Weight")
    private double progressWeight;

    @Schema(description = "Operation Alias")
    private OperationAlias operationAlias;

    @Schema(description = "Operation Name", example="Add Evidence")
    private String name;

    @Schema(description = "Is Operation Disabled?", example="false")
    private boolean disabled;

    @Schema(description = "Is Operation Soft Fail?", example="false")
    private boolean softFail;

    @Schema(description = "Is Operation Suppress Warnings Enabled?", example="false")
    private boolean suppressWarnings;

    @Schema(description = "Operation Options")
    private List<PrintableOption> options;

    @Schema(description = "Does Operation Use Workers?", example="false")
    private boolean usesWorkers;

    @Schema(description = "Is Operation Skippable?", example="false")
    private boolean skippable;

    @Schema(description = "Is Operation Field Overwrite Enabled?", example="false")
    private boolean enableFieldOverwrite;

    /**
     * The boxed overload maps null to false instead of failing on unboxing.
     */
    public void setSoftFail(Boolean softFail) {
        this.softFail = softFail == Boolean.TRUE;
    }

    public void setSoftFail(boolean softFail) {
        this.softFail = softFail;
    }

    /**
     * Because a setter with this name exists, Lombok writes none, so only this boxed form is
     * available; null gives false.
     */
    public void setSuppressWarnings(Boolean suppressWarnings) {
        this.suppressWarnings = suppressWarnings == Boolean.TRUE;
    }

    /**
     * A get-prefixed getter for the boolean; JavaBeans-based tools such as Jackson read it as the
     * property enableFieldOverwrite.
     */
    public boolean getEnableFieldOverwrite() {
        return enableFieldOverwrite;
    }
}
