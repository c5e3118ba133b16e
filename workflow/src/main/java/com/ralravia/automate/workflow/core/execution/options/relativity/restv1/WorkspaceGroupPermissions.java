/*
 * Gson maps one group's permissions within a workspace to and from JSON, using the names in
 * @SerializedName, and the class is Java-serializable. The group ID and artifact ID are Integers,
 * the five permission lists are held as given, and lastModified is plain text. Java serialization
 * of an instance also needs RelativityObjectPermission and RelativityPermission to be
 * serializable, because the list elements are written along with the object. toString spreads the
 * fields over several lines.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WorkspaceGroupPermissions implements Serializable {
    @SerializedName("ArtifactID")
    private Integer artifactID;
    @SerializedName("GroupID")
    private Integer groupID;
    /**
     * Set to null explicitly, which is the same as the default: when the JSON lacks this list, it
     * stays null rather than empty, so check for null before iterating.
     */
    @SerializedName("ObjectPermissions")
    private List<RelativityObjectPermission> objectPermissions = null;
    /**
     * Tab visibility, browser, mass action and admin permissions all use the RelativityPermission
     * type; only objectPermissions uses RelativityObjectPermission.
     */
    @SerializedName("TabVisibility")
    private List<RelativityPermission> tabVisibility = null;
    @SerializedName("BrowserPermissions")
    private List<RelativityPermission> browserPermissions = null;
    @SerializedName("MassActionPermissions")
    private List<RelativityPermission> massActionPermissions = null;
    @SerializedName("AdminPermissions")
    private List<RelativityPermission> adminPermissions = null;
    /**
     * Kept as the text received; nothing here parses it as a date.
     */
    @SerializedName("LastModified")
    private String lastModified;

    public Integer getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(Integer artifactID) {
        this.artifactID = artifactID;
    }

    public Integer getGroupID() {
        return groupID;
    }

    public void setGroupID(Integer groupID) {
        this.groupID = groupID;
    }

    public List<RelativityObjectPermission> getObjectPermissions() {
        return objectPermissions;
    }

    public void setObjectPermissions(List<RelativityObjectPermission> objectPermissions) {
        this.objectPermissions = objectPermissions;
    }

    public List<RelativityPermission> getTabVisibility() {
        return tabVisibility;
    }

    public void setTabVisibility(List<RelativityPermission> tabVisibility) {
        this.tabVisibility = tabVisibility;
    }

    public List<RelativityPermission> getBrowserPermissions() {
        return browserPermissions;
    }

    public void setBrowserPermissions(List<RelativityPermission> browserPermissions) {
        this.browserPermissions = browserPermissions;
    }

    public List<RelativityPermission> getMassActionPermissions() {
        return massActionPermissions;
    }

    public void setMassActionPermissions(List<RelativityPermission> massActionPermissions) {
        this.massActionPermissions = massActionPermissions;
    }

    public List<RelativityPermission> getAdminPermissions() {
        return adminPermissions;
    }

    public void setAdminPermissions(List<RelativityPermission> adminPermissions) {
        this.adminPermissions = adminPermissions;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        // Each field starts on a new line. Lists print through List.toString, so objectPermissions
        // with two entries shows as [a, b] using each element's own toString, and a null list
        // shows as null.
        return "WorkspaceGroupPermissions{" +
                "\nartifactID=" + artifactID +
                "\ngroupID=" + groupID +
                "\nobjectPermissions=" + objectPermissions +
                "\ntabVisibility=" + tabVisibility +
                "\nbrowserPermissions=" + browserPermissions +
                "\nmassActionPermissions=" + massActionPermissions +
                "\nadminPermissions=" + adminPermissions +
                "\nlastModified='" + lastModified + '\'' +
                "\n}";
    }
}
