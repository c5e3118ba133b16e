/*
 * Keeps one shared registry of log channels for API clients, with one channel per API name and
 * username pair, created on first request. The registry is a static singleton and lookups are
 * synchronized, so concurrent callers asking for the same pair get the same channel object.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.SchedulerComponent;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class ApiClientsLogChannels {

    private Map<String, LogChannel> logChannels;
    private static ApiClientsLogChannels instance = new ApiClientsLogChannels();

    private ApiClientsLogChannels() {
        logChannels = new HashMap<>();
    }

    public static ApiClientsLogChannels getInstance() {
        return instance;
    }

    public synchronized LogChannel getLogChannel(String apiName, String username) {
        String key = apiName + "/" + username;
        LogChannel logChannel = logChannels.get(key);
        if (logChannel == null){
            // A new channel has no job id and no file, and the current time is its last-modified
            // value.
            logChannel = new LogChannel(apiName + "/" + username, null, null, SchedulerComponent.API_CLIENT, DateTime.now().getMillis());
            logChannels.put(key, logChannel);
        }
        return logChannel;
    }
}
