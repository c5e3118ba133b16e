/*
 * Holds one user's login methods as Gson reads them from JSON, and makes a per-user copy from a
 * template profile. The copy constructor deep-copies the template through Java serialization, then
 * writes the new user's ID, email or subject into each method block that is present. The getters
 * and setters hand out and store the fields directly, and toString prints every field on its own
 * line.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Gson and Serializable holder for a user's login methods; any method block may be null when the
 * JSON omits it.
 */
public class RelativityLoginProfile implements Serializable{
    /**
     * Gson binds JSON keys by these annotation values, so renaming a Java field leaves the wire
     * format as it is, while editing an annotation value changes which key is read and written.
     */
    @SerializedName("UserID")
    private Long userID;
    @SerializedName("Password")
    private RelativityLoginProfilePasswordSettings passwordSettings;
    @SerializedName("IntegratedAuthentication")
    private RelativityLoginProfileMethod integratedAuthentication;
    @SerializedName("ActiveDirectory")
    private RelativityLoginProfileMethod activeDirectory;
    @SerializedName("RSA")
    private RelativityLoginProfileMethod rsa;
    @SerializedName("ClientCertificate")
    private RelativityLoginProfileMethod clientCertificate;
    @SerializedName("OpenIDConnectMethods")
    private List<RelativityLoginProfileMethod> openIDConnectMethods = null;
    @SerializedName("SAML2Methods")
    private List<RelativityLoginProfileMethod> sAML2Methods = null;

    /**
     * Gson can use this no-argument constructor when it creates an instance during
     * deserialization.
     */
    public RelativityLoginProfile(){}

    /**
     * Builds a profile for another user from a template. The nested method objects and lists are
     * copied from the template, so the setters below leave the template and earlier profiles as
     * they were.
     */
    public RelativityLoginProfile(RelativityLoginProfile profile, Long userArtifactId, String email, String subject){
        // The clone serializes and deserializes the whole object graph, so every nested type must
        // be Serializable or a SerializationException follows. A null template gives a null clone,
        // and the next read then throws NullPointerException. Reassigning the parameter makes
        // every later read come from the copy.
        profile = SerializationUtils.clone(profile);
        this.userID = userArtifactId;
        this.passwordSettings = profile.passwordSettings;
        // Each method block is optional; only the blocks present in the template are updated.
        if(this.passwordSettings != null){
            // Only the password block receives the email; the fields this changes are decided by
            // the settings class.
            this.passwordSettings.updateUniqueFields(email);
        }
        // Integrated authentication and Active Directory take the subject as their account, while
        // RSA, client certificate and the list entries take it as their subject.
        this.integratedAuthentication = profile.integratedAuthentication;
        if(this.integratedAuthentication != null){
            this.integratedAuthentication.setAccount(subject);
        }
        this.activeDirectory = profile.activeDirectory;
        if(this.activeDirectory != null){
            activeDirectory.setAccount(subject);
        }
        this.rsa = profile.rsa;
        if(this.rsa != null){
            this.rsa.setSubject(subject);
        }
        this.clientCertificate = profile.clientCertificate;
        if(this.clientCertificate != null){
            this.clientCertificate.setSubject(subject);
        }
        // Each element of the copied lists is changed in place; a null list is skipped.
        this.openIDConnectMethods = profile.openIDConnectMethods;
        if(this.openIDConnectMethods != null){
            // A null entry in the list would throw NullPointerException here.
            for(RelativityLoginProfileMethod method : openIDConnectMethods){
                method.setSubject(subject);
            }
        }
        this.sAML2Methods = profile.sAML2Methods;
        if(this.sAML2Methods != null){
            for(RelativityLoginProfileMethod method : sAML2Methods){
                method.setSubject(subject);
            }
        }
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    /**
     * Named getPassword, but it returns the password settings object, not a password string.
     */
    public RelativityLoginProfilePasswordSettings getPassword() {
        return passwordSettings;
    }

    /**
     * The setters store the reference they are given, and the getters return the field itself, so
     * later changes through either reference also change this profile.
     */
    public void setPassword(RelativityLoginProfilePasswordSettings password) {
        this.passwordSettings = password;
    }

    public List<RelativityLoginProfileMethod> getOpenIDConnectMethods() {
        return openIDConnectMethods;
    }

    public void setOpenIDConnectMethods(List<RelativityLoginProfileMethod> openIDConnectMethods) {
        this.openIDConnectMethods = openIDConnectMethods;
    }

    public List<RelativityLoginProfileMethod> getSAML2Methods() {
        return sAML2Methods;
    }

    public void setSAML2Methods(List<RelativityLoginProfileMethod> sAML2Methods) {
        this.sAML2Methods = sAML2Methods;
    }

    public RelativityLoginProfileMethod getIntegratedAuthentication() {
        return integratedAuthentication;
    }

    public void setIntegratedAuthentication(RelativityLoginProfileMethod integratedAuthentication) {
        this.integratedAuthentication = integratedAuthentication;
    }

    public RelativityLoginProfileMethod getActiveDirectory() {
        return activeDirectory;
    }

    public void setActiveDirectory(RelativityLoginProfileMethod activeDirectory) {
        this.activeDirectory = activeDirectory;
    }

    public RelativityLoginProfileMethod getRsa() {
        return rsa;
    }

    public void setRsa(RelativityLoginProfileMethod rsa) {
        this.rsa = rsa;
    }

    public RelativityLoginProfileMethod getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(RelativityLoginProfileMethod clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    @Override
    public String toString(){
        // Nested blocks print through their own toString, and absent blocks print as null.
        return "RelativityLoginProfile{\n" +
                "userID=" + userID + "\n" +
                "passwordSettings=" + passwordSettings + "\n" +
                "integratedAuthentication=" + integratedAuthentication + "\n" +
                "activeDirectory=" + activeDirectory + "\n" +
                "rsa=" + rsa + "\n" +
                "clientCertificate=" + clientCertificate + "\n" +
                "openIDConnectMethods=" + openIDConnectMethods + "\n" +
                "sAML2Methods=" + sAML2Methods +
                "}";
    }
}
