/*
 * Routes messages to the class logger, a CircularBufferLog buffer and a shared Status object, then
 * calls the subclass hook onLogUpdated after each change. Info and warning texts reach the logger
 * and buffer only when a time-limited cache reports them as not seen recently; errors and addLog
 * lines are always written. While Status is in error state, and for info also in warning state, a
 * new text is passed to Status only if the current message does not already contain it.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.cache.CachedObject;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;

public abstract class StatusLogger {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(StatusLogger.class);
    private final CachedObjectMap<String> seenCache;
    private final String id;
    private final Status status;
    private final CircularBufferLog log;


    public StatusLogger(String id, Status status, CircularBufferLog log){
        // Default window of 1800 seconds, i.e. 30 minutes.
        this(id, status, log, 1800);
    }

    public StatusLogger(String id, Status status, CircularBufferLog log, long expireSeconds){
        this.id = id;
        this.status = status;
        this.log = log;
        // Converts the window to milliseconds for the cache, so 1800 s becomes 1,800,000 ms.
        seenCache = new CachedObjectMap<String>(expireSeconds * 1000, 128);
    }

    /**
     * Writes unconditionally: no duplicate check and no Status change.
     */
    public void addLog(String line){
        LOGGER.info(line);
        log.addLog(line);
        onLogUpdated();
    }

    public void addInfo(String info){
        if(putCache(info)){
            LOGGER.info(id + ": " + info);
            log.addLog(info);
        }

        if(status.getCode() == State.ERROR || status.getCode() == State.WARNING){
            if(!status.getMessage().contains(info)){
                status.setInfoMessage(info);
            }
        }
        else{
            status.setInfoMessage(info);
        }
        onLogUpdated();
    }

    public void addWarning(String warning){
        addWarning(warning, true);
    }

    public void addWarning(String warning, boolean addLog){
        // With addLog false, the && skips putCache, so the text is neither written nor recorded as
        // seen, yet Status still receives it.
        if(addLog && putCache(warning)){
            LOGGER.warn(id + ": " + warning);
            log.addLog(warning);
        }

        if(status.getCode() == State.ERROR){
            if(!status.getMessage().contains(warning)){
                status.setWarningMessage(warning);
            }
        }
        else{
            status.setWarningMessage(warning);
        }
        onLogUpdated();
    }

    public void addError(String error){
        addError(error, true);
    }

    /**
     * Errors bypass the seen cache, so every call is logged; updateStatus false leaves Status
     * unchanged.
     */
    public void addError(String error, boolean updateStatus){
        LOGGER.error(id + ": " + error);
        log.addLog(error);
        if(updateStatus) {
            status.setError(error);
        }
        onLogUpdated();
    }

    public void reset() {
        // Clearing the cache lets texts seen before be logged again.
        seenCache.clear();
        status.reset();
        onLogUpdated();
    }

    /**
     * Returns true, so the caller writes the line, when the cache's put result is null or expired.
     */
    private boolean putCache(String line){
        CachedObject<String> cache = seenCache.put(line);
        if(cache == null || cache.isExpired()){
            return true;
        }
        else{
            return false;
        }
    }

    public Status getStatus() {
        return status;
    }

    public abstract void onLogUpdated();
}
