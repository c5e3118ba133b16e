/*
 * A log channel that starts disabled, so every event method inherited from LogChannel returns
 * null. The no-argument form leaves every field null or zero.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.SchedulerComponent;

import java.io.File;

public class DummyLogChannel extends LogChannel {

    public DummyLogChannel(String id, String jobId, File channel, SchedulerComponent component, long lastModified) {
        super(id, jobId, channel, component, lastModified);
        this.setEnabled(false);
    }

    public DummyLogChannel() {
        super(null, null, null, null, 0);
        this.setEnabled(false);
    }
}
