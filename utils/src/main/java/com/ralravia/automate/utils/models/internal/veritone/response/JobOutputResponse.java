/*
 * Plain bean wrapping a single JobOutput; the getter returns whatever was last set, or null before
 * any set.
 */
package com.ralravia.automate.utils.models.internal.veritone.response;

import com.ralravia.automate.utils.models.internal.veritone.output.JobOutput;

public class JobOutputResponse {
    private JobOutput output;

    public JobOutput getOutput() {return output;}
    public void setOutput(JobOutput output) {this.output = output;}
}
