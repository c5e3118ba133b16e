/*
 * Carries a login profile's password settings, which Gson maps through the @SerializedName keys;
 * the class is Serializable so it can also travel as a Java object. The accessors store and return
 * values as given. updateUniqueFields is the one method that changes two fields together, and
 * toString prints every field on its own line.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RelativityLoginProfilePasswordSettings implements Serializable {
    @SerializedName("Email")
    private String email;
    /**
     * The Long and Boolean fields are boxed, so they stay null when their key is absent from the
     * JSON, and toString then prints null for them.
     */
    @SerializedName("InvalidLoginAttempts")
    private Long invalidLoginAttempts;
    @SerializedName("IsEnabled")
    private Boolean isEnabled;
    @SerializedName("MustResetPasswordOnNextLogin")
    private Boolean mustResetPasswordOnNextLogin;
    @SerializedName("UserCanChangePassword")
    private Boolean userCanChangePassword;
    @SerializedName("PasswordExpirationInDays")
    private Long passwordExpirationInDays;
    @SerializedName("PasswordExpires")
    private String passwordExpires;
    @SerializedName("TwoFactorInfo")
    private String twoFactorInfo;
    @SerializedName("TwoFactorMode")
    private String twoFactorMode;
    @SerializedName("TwoFactorProtocol")
    private String twoFactorProtocol;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getInvalidLoginAttempts() {
        return invalidLoginAttempts;
    }

    public void setInvalidLoginAttempts(Long invalidLoginAttempts) {
        this.invalidLoginAttempts = invalidLoginAttempts;
    }

    /**
     * getIsEnabled/setIsEnabled and getEnabled/setEnabled further down read and write the same
     * isEnabled field, so each pair sees the other's writes and the last setter called wins.
     */
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getMustResetPasswordOnNextLogin() {
        return mustResetPasswordOnNextLogin;
    }

    public void setMustResetPasswordOnNextLogin(Boolean mustResetPasswordOnNextLogin) {
        this.mustResetPasswordOnNextLogin = mustResetPasswordOnNextLogin;
    }

    public Boolean getUserCanChangePassword() {
        return userCanChangePassword;
    }

    public void setUserCanChangePassword(Boolean userCanChangePassword) {
        this.userCanChangePassword = userCanChangePassword;
    }

    public Long getPasswordExpirationInDays() {
        return passwordExpirationInDays;
    }

    public void setPasswordExpirationInDays(Long passwordExpirationInDays) {
        this.passwordExpirationInDays = passwordExpirationInDays;
    }

    public String getPasswordExpires() {
        return passwordExpires;
    }

    public void setPasswordExpires(String passwordExpires) {
        this.passwordExpires = passwordExpires;
    }

    public String getTwoFactorMode() {
        return twoFactorMode;
    }

    public void setTwoFactorMode(String twoFactorMode) {
        this.twoFactorMode = twoFactorMode;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public String getTwoFactorInfo() {
        return twoFactorInfo;
    }

    public void setTwoFactorInfo(String twoFactorInfo) {
        this.twoFactorInfo = twoFactorInfo;
    }

    public String getTwoFactorProtocol() {
        return twoFactorProtocol;
    }

    public void setTwoFactorProtocol(String twoFactorProtocol) {
        this.twoFactorProtocol = twoFactorProtocol;
    }

    /**
     * Sets email, and also sets twoFactorInfo when twoFactorProtocol is exactly "Email", matched
     * case-sensitively. For example, with protocol "Email" a call with value x leaves both fields
     * equal to x; with a null protocol or any other string only email changes and twoFactorInfo
     * keeps its old value.
     */
    public void updateUniqueFields(String email){
        this.email = email;
        // The null check comes first so that a profile with no protocol skips the equals call
        // instead of throwing.
        if(twoFactorProtocol != null && twoFactorProtocol.equals("Email"))
            twoFactorInfo = email;
    }

    @Override
    public String toString(){
        // Fields appear in declaration order, one per line, with string values in single quotes;
        // the output includes email and twoFactorInfo exactly as stored.
        return "RelativityLoginProfilePasswordSettings{"  + "\n" +
                "email='" + email + "'" + "\n" +
                "invalidLoginAttempts=" + invalidLoginAttempts + "\n" +
                "isEnabled=" + isEnabled + "\n" +
                "mustResetPasswordOnNextLogin=" + mustResetPasswordOnNextLogin + "\n" +
                "userCanChangePassword=" + userCanChangePassword + "\n" +
                "passwordExpirationInDays=" + passwordExpirationInDays + "\n" +
                "passwordExpires='" + passwordExpires + "'" + "\n" +
                "twoFactorInfo='" + twoFactorInfo + "'" + "\n" +
                "twoFactorMode='" + twoFactorMode + "'" + "\n" +
                "twoFactorProtocol='" + twoFactorProtocol + "'" +
                "}";
    }
}
