/*
 * Tallies one initiator's emails as pending, sent, failed or purged, and keeps a Status that warns
 * while any failures are counted. trackSubmit runs when an email is queued or requeued, and
 * trackComplete runs once the email's final state is set. The set methods load counts directly.
 * Each counter is an AtomicLong, so single increments are atomic, and the status refresh is
 * synchronized.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.InternationalizationUtils;

import java.util.concurrent.atomic.AtomicLong;

public class SmtpEmailCounter
{
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private String initiatorId;

    private Status status;
    private AtomicLong pendingEmailCount;
    private AtomicLong sentEmailCount;
    private AtomicLong errorEmailCount;
    private AtomicLong purgedEmailCount;

    public SmtpEmailCounter(String initiatorId) {
        this.initiatorId = initiatorId;
        this.status = new Status();
        this.pendingEmailCount = new AtomicLong();
        this.sentEmailCount = new AtomicLong();
        this.errorEmailCount = new AtomicLong();
        this.purgedEmailCount = new AtomicLong();
    }

    /**
     * Requeuing a failed email moves it from the error count to the pending count, e.g. error 2
     * becomes 1 and pending goes up by 1. The status is not refreshed here, so a warning stays
     * until the next trackComplete or setErrorEmailCount.
     */
    public void trackSubmit(SmtpEmail smtpEmail) {
        if(smtpEmail.getState() == EmailState.ERROR) {
            errorEmailCount.decrementAndGet();
        }
        this.pendingEmailCount.incrementAndGet();
    }

    /**
     * The email's state must already be final when this is called. A PENDING or null state only
     * lowers the pending count.
     */
    public void trackComplete(SmtpEmail smtpEmail) {
        this.pendingEmailCount.decrementAndGet();
        if(smtpEmail.getState() == EmailState.ERROR) {
            errorEmailCount.incrementAndGet();
        } else if(smtpEmail.getState() == EmailState.SENT) {
            sentEmailCount.incrementAndGet();
        } else if(smtpEmail.getState() == EmailState.PURGED) {
            purgedEmailCount.incrementAndGet();
        }
        this.updateStatus();
    }

    /**
     * With an error count of 3, the warning uses the numeral string for 3. A count of 0 or below
     * resets the status.
     */
    public synchronized void updateStatus(){
        if (this.errorEmailCount.get() > 0) {
            this.status.setWarningMessage(iu.getNumeralString("SmtpServiceSession.Error.SmtpHasFailedToSendEmails", this.errorEmailCount.get()));
        } else {
            this.status.reset();
        }
    }

    public void setPendingEmailCount(long count){
        pendingEmailCount.set(count);
    }

    public void setSentEmailCount(long count){
        sentEmailCount.set(count);
    }

    /**
     * This is the only setter that refreshes the status, because the warning depends on the error
     * count alone.
     */
    public void setErrorEmailCount(long count){
        errorEmailCount.set(count);
        updateStatus();
    }

    public void setPurgedEmailCount(long count){
        purgedEmailCount.set(count);
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns the live counter, so changes made by callers alter this tally directly.
     */
    public AtomicLong getPendingEmailCount() {
        return pendingEmailCount;
    }

    public AtomicLong getSentEmailCount() {
        return sentEmailCount;
    }

    public AtomicLong getErrorEmailCount() {
        return errorEmailCount;
    }

    public AtomicLong getPurgedEmailCount() {
        return purgedEmailCount;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
