/*
 * Carries a single job action, such as PAUSE, as a mutable bean.
 */
package com.ralravia.automate.utils.ecc.responses.jobs;

public class JobAction {
    private JobActionType action;

    public JobAction(JobActionType action){
        this.action = action;
    }

    /**
     * Lets mappers that need a no-argument constructor build the object and fill action later
     * through setAction.
     */
    public JobAction(){

    }

    public JobActionType getAction() {
        return action;
    }

    public void setAction(JobActionType action) {
        this.action = action;
    }
}
