/*
 * Two-level bean: the outer object holds one JobOutputs, which pairs an internal job id with a
 * list of JobOutput entries. Getters return the stored references, so each level is null until it
 * is set.
 */
package com.ralravia.automate.utils.models.internal.veritone.response;

import com.ralravia.automate.utils.models.internal.veritone.output.JobOutput;

import java.util.List;

public class JobOutputsResponse {
    private JobOutputs outputs;

    public JobOutputs getOutputs() {return outputs;}
    public void setOutputs(JobOutputs outputs) {this.outputs = outputs;}

    /**
     * Static nested class, so it can be created without an outer instance.
     */
    public static class JobOutputs {
        private String internalJobID;
        private List<JobOutput> outputs;

        public String getInternalJobID() {
            return internalJobID;
        }

        public List<JobOutput> getOutputs() {
            return outputs;
        }

        public void setInternalJobID(String internalJobID) {
            this.internalJobID = internalJobID;
        }

        public void setOutputs(List<JobOutput> outputs) {
            this.outputs = outputs;
        }
    }
}
