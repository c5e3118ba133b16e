/*
 * Models one permission entry read from JSON by Gson. Each entry has an identifying ID and name, a
 * set of Boolean view/edit/delete/add/security flags, two lists of RelativityObjectSubPermission,
 * and hierarchy data. updateFromCopy moves the flag values from another entry onto this one and
 * keeps this entry's identity, lists and hierarchy fields, so one entry's flags can be applied to
 * another without changing which entry it is. The class is Serializable, and every field is a
 * boxed type or a list, so keys absent from the JSON stay null.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RelativityObjectPermission implements Serializable {
    /**
     * updateFromCopy never touches artifactGroupingID or name, so after a copy they still identify
     * this entry.
     */
    @SerializedName("ArtifactGroupingID")
    private Long artifactGroupingID;
    @SerializedName("Name")
    private String name;
    /**
     * View has only a Selected flag, while edit, delete, add and edit-security each come as an
     * Editable and Selected pair.
     */
    @SerializedName("ViewSelected")
    private Boolean viewSelected;
    @SerializedName("EditEditable")
    private Boolean editEditable;
    @SerializedName("EditSelected")
    private Boolean editSelected;
    @SerializedName("DeleteEditable")
    private Boolean deleteEditable;
    @SerializedName("DeleteSelected")
    private Boolean deleteSelected;
    @SerializedName("AddEditable")
    private Boolean addEditable;
    @SerializedName("AddSelected")
    private Boolean addSelected;
    @SerializedName("EditSecurityEditable")
    private Boolean editSecurityEditable;
    @SerializedName("EditSecuritySelected")
    private Boolean editSecuritySelected;
    /**
     * canRemovePermissions is the last field that updateFromCopy copies; the fields declared after
     * it keep their values.
     */
    @SerializedName("CanRemovePermissions")
    private Boolean canRemovePermissions;
    /**
     * SubPermissions and CustomPermissions share one element type, RelativityObjectSubPermission,
     * and updateFromCopy copies neither list, so a copy leaves any nested entries here unchanged.
     */
    @SerializedName("SubPermissions")
    private List<RelativityObjectSubPermission> subPermissions;
    @SerializedName("CustomPermissions")
    private List<RelativityObjectSubPermission> customPermissions;
    /**
     * hasChildPermissions, hierarchyIndent and the two type IDs are only read and written through
     * their accessors; no method in this class uses them.
     */
    @SerializedName("HasChildPermissions")
    private Boolean hasChildPermissions;
    @SerializedName("HierarchyIndent")
    private Long hierarchyIndent;
    @SerializedName("ArtifactTypeID")
    private Long artifactTypeID;
    @SerializedName("ParentArtifactTypeID")
    private Long parentArtifactTypeID;

    // Copies the view/edit/delete/add/security permission flags from the given permission object
    @JsonIgnore
    public void updateFromCopy(RelativityObjectPermission copy){
        // Each assignment copies the reference, including null, so a copy whose flag is null
        // clears this entry's flag instead of keeping it. A null copy throws NullPointerException
        // on this first line, before any field changes.
        this.viewSelected = copy.viewSelected;
        this.editEditable = copy.editEditable;
        this.editSelected = copy.editSelected;
        this.deleteEditable = copy.deleteEditable;
        this.deleteSelected = copy.deleteSelected;
        this.addEditable = copy.addEditable;
        this.addSelected = copy.addSelected;
        this.editSecurityEditable = copy.editSecurityEditable;
        this.editSecuritySelected = copy.editSecuritySelected;
        // Ten flags are copied in all, which matches the Boolean fields declared between name and
        // subPermissions.
        this.canRemovePermissions = copy.canRemovePermissions;

    }

    public Long getArtifactGroupingID() {
        return artifactGroupingID;
    }

    public void setArtifactGroupingID(Long artifactGroupingID) {
        this.artifactGroupingID = artifactGroupingID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The accessors below store and return the boxed values unchanged, so callers reading a flag
     * must allow for null before unboxing it.
     */
    public Boolean getViewSelected() {
        return viewSelected;
    }

    public void setViewSelected(Boolean viewSelected) {
        this.viewSelected = viewSelected;
    }

    public Boolean getEditEditable() {
        return editEditable;
    }

    public void setEditEditable(Boolean editEditable) {
        this.editEditable = editEditable;
    }

    public Boolean getEditSelected() {
        return editSelected;
    }

    public void setEditSelected(Boolean editSelected) {
        this.editSelected = editSelected;
    }

    public Boolean getDeleteEditable() {
        return deleteEditable;
    }

    public void setDeleteEditable(Boolean deleteEditable) {
        this.deleteEditable = deleteEditable;
    }

    public Boolean getDeleteSelected() {
        return deleteSelected;
    }

    public void setDeleteSelected(Boolean deleteSelected) {
        this.deleteSelected = deleteSelected;
    }

    public Boolean getAddEditable() {
        return addEditable;
    }

    public void setAddEditable(Boolean addEditable) {
        this.addEditable = addEditable;
    }

    public Boolean getAddSelected() {
        return addSelected;
    }

    public void setAddSelected(Boolean addSelected) {
        this.addSelected = addSelected;
    }

    public Boolean getEditSecurityEditable() {
        return editSecurityEditable;
    }

    public void setEditSecurityEditable(Boolean editSecurityEditable) {
        this.editSecurityEditable = editSecurityEditable;
    }

    public Boolean getEditSecuritySelected() {
        return editSecuritySelected;
    }

    public void setEditSecuritySelected(Boolean editSecuritySelected) {
        this.editSecuritySelected = editSecuritySelected;
    }

    public Boolean getCanRemovePermissions() {
        return canRemovePermissions;
    }

    public void setCanRemovePermissions(Boolean canRemovePermissions) {
        this.canRemovePermissions = canRemovePermissions;
    }

    public List<RelativityObjectSubPermission> getSubPermissions() {
        return subPermissions;
    }

    public void setSubPermissions(List<RelativityObjectSubPermission> subPermissions) {
        this.subPermissions = subPermissions;
    }

    public List<RelativityObjectSubPermission> getCustomPermissions() {
        return customPermissions;
    }

    public void setCustomPermissions(List<RelativityObjectSubPermission> customPermissions) {
        this.customPermissions = customPermissions;
    }

    public Boolean getHasChildPermissions() {
        return hasChildPermissions;
    }

    public void setHasChildPermissions(Boolean hasChildPermissions) {
        this.hasChildPermissions = hasChildPermissions;
    }

    public Long getHierarchyIndent() {
        return hierarchyIndent;
    }

    public void setHierarchyIndent(Long hierarchyIndent) {
        this.hierarchyIndent = hierarchyIndent;
    }

    public Long getArtifactTypeID() {
        return artifactTypeID;
    }

    public void setArtifactTypeID(Long artifactTypeID) {
        this.artifactTypeID = artifactTypeID;
    }

    public Long getParentArtifactTypeID() {
        return parentArtifactTypeID;
    }

    public void setParentArtifactTypeID(Long parentArtifactTypeID) {
        this.parentArtifactTypeID = parentArtifactTypeID;
    }
}
