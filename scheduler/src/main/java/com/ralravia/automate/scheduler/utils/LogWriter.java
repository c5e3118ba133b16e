/*
 * Moves batches of log events from the shared LogHandler into the active logging DAO through two
 * threads that start() launches. The producer drains the handler every 100 ms into a blocking
 * deque, and the consumer polls that deque and inserts each batch. stop() only sets a flag that
 * both loops check, so the threads finish on their own: the producer drains the handler once more
 * and the consumer writes at most one more queued batch. setApiLogEnabled also toggles an API
 * client's log channel and deletes that client's stored logs when the channel is disabled.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.resources.LogsResource;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.logging.ApiClientsLogChannels;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

public class LogWriter {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogWriter.class);
    /**
     * Holds whole batches, not single events; it is created in start(), so both worker loops
     * depend on start() having run first.
     */
    private BlockingDeque<List<LogEventModel>> logsQueue;

    private Thread producerThread;
    private Thread consumerThread;

    private LogsResource resource;
    private final LogHandler logHandler;
    /**
     * Set by stop(); both worker loops poll it, and isRunning reports its inverse.
     */
    private boolean applicationClosing;
    /**
     * Soft cap on the number of queued batches, not events; the producer waits while the queue
     * holds more than this.
     */
    private int maxNumberLogsPending;

    public LogWriter(LogsResource resource, int maxNumberLogsPending) {
        this.resource = resource;
        this.maxNumberLogsPending = maxNumberLogsPending;
        this.logHandler = LogHandler.getInstance();
    }

    public void start() {
        logsQueue = new LinkedBlockingDeque<List<LogEventModel>>();

        producerThread = new Thread(this::read);
        producerThread.setName("Automate - Centralized logging producer");
        producerThread.start();

        consumerThread = new Thread(this::write);
        consumerThread.setName("Automate - Centralized logging consumer");
        consumerThread.start();
    }

    public void stop() {
        applicationClosing = true;
    }

    public boolean isRunning() {
        return !applicationClosing;
    }

    /**
     * Reads logs from LogHandler and deposits them in the thread-safe queue for writing. Uses soft limit on queue size.
     */
    private void read() {
        LOGGER.info("Starting log producer");

        try {
            while (!applicationClosing) {
                // Example with a limit of 5: at 6 queued batches the producer sleeps in 100 ms
                // steps until the consumer brings the count down to 5. If stop() is called
                // meanwhile, it returns without the final drain.
                while (logsQueue.size() > maxNumberLogsPending) {
                    if (applicationClosing) {
                        return;
                    } else {
                        Thread.sleep(100);
                    }
                }

                // Takes whatever the handler has buffered; empty results are not queued.
                List<LogEventModel> logs = logHandler.removeComponentLogs();
                if (logs.size() > 0) {
                    logsQueue.add(logs);
                }

                Thread.sleep(100);
            }

            // After stop(), one last drain picks up events logged since the previous pass.
            List<LogEventModel> logs = logHandler.removeComponentLogs();
            if (logs.size() > 0) {
                logsQueue.add(logs);
            }
        } catch (InterruptedException e) {
            LOGGER.error("Failed to produce logs", e);
        }
    }

    /**
     * Reads messages from the queue and writes them out
     */
    private void write() {
        LOGGER.info("Starting consumer");
        try {
            while (!applicationClosing) {
                // The one-second timeout lets the loop recheck applicationClosing when no batches
                // arrive.
                List<LogEventModel> logList = logsQueue.poll(1, TimeUnit.SECONDS);

                if (logList != null && logList.size() > 0) {
                    int[] updates = new int[0];
                    try {
                        // Inserts lock on the DAO object, the same lock the final flush and any
                        // other holder of that DAO use.
                        synchronized (resource.getActiveLoggingDao()) {
                            updates = resource.getActiveLoggingDao().insertLogEvents(logList);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot write logs", e);

                        // We log individual messages only when we encounter an exception.
                        // The count of messages that is being printed out is limited to make sure that
                        // the amount of logs that gets generated is not hindering performance.
                        int logline = 0;
                        for (LogEventModel logEventModel : logList) {
                            logline++;
                            LOGGER.warn("Could not write log: " + logEventModel);
                            // logline is incremented before this check, so 21 events are printed
                            // before the ellipsis line, even when the batch has exactly 21.
                            if (logline > 20) {
                                LOGGER.warn("Could not write log: ...");
                                break;
                            }
                        }
                    }

                    // After a failed insert, updates stays empty, so the sum is 0 and the whole
                    // batch is reported; for example, a failed batch of 10 logs "Could not write
                    // 10 log records."
                    int updateCount = IntStream.of(updates).sum();
                    if (updateCount != logList.size()) {
                        LOGGER.error("Could not write " + (logList.size()-updateCount) + " log records.");
                    }
                }
            }

            // Insert one remaining batch from logsQueue (logs still in logHandler are not written).
            List<LogEventModel> logs = logsQueue.poll(100, TimeUnit.MILLISECONDS);
            // Unlike the loop, this flush has no exception handling around the insert and no
            // per-event reporting.
            if (logs != null) {
                synchronized (resource.getActiveLoggingDao()) {
                    resource.getActiveLoggingDao().insertLogEvents(logs);
                }

            }
        } catch (InterruptedException e) {
            // Returning here skips the exit message below.
            LOGGER.info("Centralized logging consumer thread interrupted");
            return;
        }
        LOGGER.info("Exiting centralized logging consumer thread");
    }

    public void setApiLogEnabled(String name, String username, boolean enabled) {
        // The channel is looked up by client name and username.
        LogChannel logChannel = ApiClientsLogChannels.getInstance().getLogChannel(name, username);
        logChannel.setEnabled(enabled);

        // Stored logs are keyed by name joined to username with a slash, for example "reports" and
        // "svc" give "reports/svc", under the API_CLIENT component.
        if (!enabled) {
            // Delete logs from given api client when logs option is disabled for that client.
            resource.getActiveLoggingDao().deleteLogs(name + "/" + username, SchedulerComponent.API_CLIENT.name());
        }
    }

}
