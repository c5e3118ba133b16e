package com.ralravia.automate.scheduler.security.ums;

/**
 * The UMS block of the Scheduler configuration.
 */
public class UmsConfiguration {
    /**
     * Null until the configuration sets it; nothing here checks or normalises the value.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
