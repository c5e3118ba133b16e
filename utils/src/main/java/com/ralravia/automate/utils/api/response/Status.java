package com.ralravia.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.security.SecurityUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class to manage an object status (message, code and lastUpdatedDate)
 *
 */
public class Status implements Cloneable, Serializable {
    @Schema(description = "Status Message", example = "The object is encountering errors and cannot continue\n java.lang.Exception: Stack trace\nat java.base/java.lang.Thread.dumpStack(Thread.java:1383)\nat com.sample.example.StackTrace.d(StackTrace.java:23)")
    private String message;
    @Schema(description = "Short Status Message", example = "The object is encountering errors")
    private String shortMessage;
    @Schema(description = "Status Code")
    private State code;
    @Schema(description = "Last Updated Date (Epoch)", example = "1641034800000")
    private long lastUpdatedDate;

    public Status() {
        reset();
    }

    @Override
    public Status clone() {
        Status clonedObject = null;

        try {
            clonedObject = (Status) super.clone();
        } catch (CloneNotSupportedException ex) {
            // This should never happen
        }

        return clonedObject;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Set error status.
     * The same error message is used to populate the short message.
     * @param message Error message
     */
    public void setError(String message) {
        setError(message, message);
    }

    public synchronized void setError(String message, String shortMessage) {
        this.message = message;
        this.shortMessage = shortMessage;
        this.code = State.ERROR;
        setLastUpdatedDate();
    }

    /**
     * Set error status if it is not already set. If an error status is already set, it does nothing.
     * The same message is used to populate the short message.
     * @param message Error message
     */
    public void setErrorIfNotError(String message) {
        setErrorIfNotError(message, message);
    }

    public synchronized void setErrorIfNotError(String message, String shortMessage) {
        // A null code throws NullPointerException here, while the other checks use != and treat
        // null as not an error.
        if (!code.equals(State.ERROR)) {
            this.message = message;
            this.shortMessage = shortMessage;
            this.code = State.ERROR;
            setLastUpdatedDate();
        }
    }

    /**
     * Append an error message in case an error is already set.
     * In case current status is not an error, it simply sets an error with the given message.
     * @param message Error message
     */
    @JsonIgnore
    public void setOrAppendError(String message) {
        setOrAppendError(message, message);
    }

    @JsonIgnore
    public synchronized void setOrAppendError(String message, String shortMessage) {
        // When no error is set yet, any warning or info text is replaced instead of appended to.
        if (code != State.ERROR) {
            this.message = message;
            this.shortMessage = shortMessage;
        } else {
            // Text already in the message is not added again, so repeated calls with the same
            // error leave it unchanged. A null current message throws here.
            if (!this.message.contains(message)) {
                if (this.message.length() > 0) {
                    this.message += "\n";
                }
                this.message += message;
            }
            if (!this.shortMessage.contains(shortMessage)) {
                if (this.shortMessage.length() > 0) {
                    this.shortMessage += ", ";
                }
                this.shortMessage += shortMessage;
            }
        }
        this.code = State.ERROR;
        setLastUpdatedDate();
    }

    /**
     * Set warning message only if error is not already set.
     * The same error message is used to populate the short message.
     * @param warningMessage Warning message
     */
    @JsonIgnore
    public void setWarningMessage(String warningMessage) {
        setWarningMessage(warningMessage, warningMessage);
    }

    @JsonIgnore
    public synchronized void setWarningMessage(String message, String shortMessage) {
        // An existing error stays in place; the warning text is appended to it and the code stays
        // ERROR.
        if (code != State.ERROR) {
            this.code = State.WARNING;
            this.message = message;
            this.shortMessage = shortMessage;
        } else {
            if (!this.message.contains(message)) {
                if (this.message.length() > 0) {
                    this.message += "\n";
                }
                this.message += message;
            }
            if (!this.shortMessage.contains(shortMessage)) {
                if (this.shortMessage.length() > 0) {
                    this.shortMessage += ", ";
                }
                this.shortMessage += shortMessage;
            }
        }
        setLastUpdatedDate();
    }

    public State getCode() {
        return code;
    }

    /**
     * The timestamp is not changed, unlike the other state setters.
     */
    public synchronized void setCode(State code) {
        this.code = code;
    }

    /**
     * Set info message only if current status is not an error or a warning
     * The same message is used to populate the short message.
     * @param infoMessage Info message
     */
    @JsonIgnore
    public void setInfoMessage(String infoMessage) {
        setInfoMessage(infoMessage, infoMessage);
    }

    @JsonIgnore
    public synchronized void setInfoMessage(String infoMessage, String shortMessage) {
        // During an error or warning, info text is always appended without a duplicate check, and
        // a null message becomes the text "null".
        if (code != State.ERROR && code != State.WARNING) {
            this.code = State.INFO;
            this.message = infoMessage;
            this.shortMessage = shortMessage;
        } else {
            this.message += "\n" + infoMessage;
            this.shortMessage += ", " + shortMessage;
        }
        setLastUpdatedDate();
    }

    public void resetOk() {
        resetOkMessage(null, null);
    }

    /**
     * Only this overload is synchronized; the three-argument form it calls takes no lock.
     */
    public synchronized void resetOkMessage(String message) {
        resetOkMessage(message, message);
    }

    public void resetOkMessage(String message, String shortMessage) {
        this.message = message;
        this.shortMessage = shortMessage;
        this.code = State.OK;
        setLastUpdatedDate();
    }

    /**
     * Also runs in the constructor, so every new Status is UNKNOWN with null messages and a
     * current timestamp.
     */
    public void reset() {
        this.code = State.UNKNOWN;
        this.message = null;
        this.shortMessage = null;
        setLastUpdatedDate();
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    private void setLastUpdatedDate() {
        // Epoch milliseconds in UTC.
        this.lastUpdatedDate = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    public String getShortMessage() {
        return shortMessage;
    }

    /**
     * Copy safe to show with limited visibility: INFO text is copied as it is, and other states
     * get a hash label in place of the text.
     */
    public Status cloneLimited() {
        Status limited = new Status();

        // Writes UNKNOWN back into this object when code is null, not only into the copy.
        if (code == null) code = State.UNKNOWN;
        limited.code = code;
        limited.lastUpdatedDate = lastUpdatedDate;
        if (code.equals(State.OK)) {
        }
        if (code.equals(State.INFO)) {
            limited.message = message;
            limited.shortMessage = shortMessage;
        } else {
            // Other states expose only a hash of the messages
            if (message != null && message.length() > 0) {
                // Gives a label such as the formatted state name, then " Code ", then a short
                // SHA-256 hex value. Different prefixes keep the hashes of the long and short
                // message apart.
                limited.message = FormattingUtils.constantToCamelCaseFirstUpper(limited.code.name()) + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + message);
            }
            if (shortMessage != null && shortMessage.length() > 0) {
                limited.shortMessage = FormattingUtils.constantToCamelCaseFirstUpper(limited.code.name()) + " Code " + SecurityUtils.computeShortSha256Hex("Short message" + shortMessage);
            }
        }

        return limited;
    }
}
