package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson holder for one login method of a profile. Account-based methods (integrated
 * authentication, Active Directory) use the account; the others name the user by subject.
 */
public class RelativityLoginProfileMethod implements Serializable {
    /**
     * Only account and subject have setters; IsEnabled and ProviderID are filled only by Gson and
     * never changed here.
     */
    @SerializedName("IsEnabled")
    private Boolean isEnabled;
    @SerializedName("ProviderID")
    private Long providerID;
    @SerializedName("Account")
    private String account;
    @SerializedName("Subject")
    private String subject;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
