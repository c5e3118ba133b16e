/*
 * Rewrites class and element names inside a serialized XML string so that stored data written
 * under one set of package names can be read back under the current ones. The single method is a
 * chain of plain string replacements, and their order matters: the specific renames first produce
 * an intermediate package prefix, and the final two replacements then convert that prefix.
 */
package com.ralravia.automate.scheduler.persistance.application;

public class MapperUtils {

    public static String updateClassNames(String xml) {
        String result = xml.replace("com.rampiva.workflowfornuix.scheduler.models.OperationStatusModel>", "com.rampiva.automate.utils.models.api.job.OperationStatus>");
        result = result.replace("com.rampiva.workflowfornuix.scheduler.models.api.response.OperationStatus>", "com.rampiva.automate.utils.models.api.job.OperationStatus>");

        result = result.replace("com.rampiva.workflowfornuix.scheduler.models.ParameterModel>", "com.rampiva.automate.utils.models.api.job.Parameter>");
        result = result.replace("com.rampiva.workflowfornuix.scheduler.models.api.response.Parameter>", "com.rampiva.automate.utils.models.api.job.Parameter>");

        result = result.replace("com.rampiva.workflowfornuix.scheduler.models.JobDetailsModel>", "com.rampiva.automate.utils.models.internal.job.JobDetailsModel>");
        result = result.replace("com.rampiva.workflowfornuix.scheduler.models.internal.JobDetailsModel>", "com.rampiva.automate.utils.models.internal.job.JobDetailsModel>");

        result = result.replace("com.rampiva.automate.utils.models.internal.processingjob.", "com.rampiva.automate.utils.models.internal.job.");

        result = result.replace("<warnings class=\"linked-hash-set\"", "<warnings");
        result = result.replace("<warnings class=\"sorted-set\"", "<warnings");
        result = result.replace("<item>", "<string>");
        result = result.replace("</item>", "</string>");

        // This runs after the renames above because they produce this prefix. For example, an
        // OperationStatusModel tag first becomes ...utils.models.api.job.OperationStatus> and only
        // gets its final package here.
        result = result.replace("com.rampiva.automate.utils.models.", "com.ralravia.automate.utils.models.");
        result = result.replace("com.rampiva.workflow.core.", "com.ralravia.automate.workflow.core.");

        return result;
    }

}
