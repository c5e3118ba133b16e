/*
 * Signals that a Nuix licence cannot be acquired, taking its message text from the "SchedulerText"
 * translation bundle under a fixed key.
 */
package com.ralravia.automate.engine.nuix;

import com.ralravia.automate.utils.general.InternationalizationUtils;

/**
 * Custom exception class so that I can associate translations with the text
 * without hard coding it here.
 *
 */
public class NuixLicenseException extends Exception {
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public NuixLicenseException(){
        super(iu.getString("EngineFactory.NuixLicenceCannotBeAcquired"));
    }

    public NuixLicenseException(Throwable t){
        super(iu.getString("EngineFactory.NuixLicenceCannotBeAcquired"), t);
    }

    /**
     * The caller's text is not used as the message itself; it is formatted into a separate
     * translated template, both here and in the constructor that also takes a cause.
     */
    public NuixLicenseException(String message){
        super(iu.getFormattedString("EngineFactory.NuixLicenceCannotBeAcquiredMessage", message));
    }

    public NuixLicenseException(String message, Throwable t){
        super(iu.getFormattedString("EngineFactory.NuixLicenceCannotBeAcquiredMessage", message), t);
    }
}
