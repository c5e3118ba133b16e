/*
 * Once a second, removes every ephemeral API key that reports itself invalid from the map returned
 * by the API key resource; constructing the worker is enough to start it.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.EphemeralApiKeyWithSecret;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ApiKeyWorker extends TimerTask
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiKeyWorker.class);
    private SchedulerApplication schedulerApplication;
    protected Timer timer;

    public ApiKeyWorker (SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        timer = new Timer(true);
        // First run one second after construction, then every second, on a daemon timer that does
        // not keep the JVM alive.
        timer.schedule(this, 1 * 1000, 1 * 1000);
    }

    @Override
    public void run ()
    {
        Map<String, EphemeralApiKeyWithSecret> keys = schedulerApplication.getApiKeyResource().getEphemeralApiKeys();
        for (String keyId : keys.keySet())
        {
            EphemeralApiKeyWithSecret key = keys.get(keyId);
            // Keys are dropped only when isValid is false; valid keys are left untouched for the
            // next pass.
            if (!key.isValid())
            {
                keys.remove(keyId);
            }
        }
    }
}
