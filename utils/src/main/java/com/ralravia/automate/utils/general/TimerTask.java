/*
 * Adapts a Callback to java.util.TimerTask so that a java.util.Timer can run plain code; each run
 * forwards to the callback given at construction.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

public class TimerTask extends java.util.TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TimerTask.class);

    private Callback callback;


    public TimerTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs on the Timer's thread each time the task fires.
        callback.call();
    }


    public interface Callback {

        void call();
    }
}
