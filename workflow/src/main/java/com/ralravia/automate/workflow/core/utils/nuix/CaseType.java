/*
 * Lists the three kinds of Nuix case the workflow distinguishes.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

public enum CaseType {
    SIMPLE, COMPOUND, ELASTIC
}
