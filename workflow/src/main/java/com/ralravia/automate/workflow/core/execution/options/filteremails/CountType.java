/*
 * Five count modes with the default toString, which yields the bare constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.filteremails;

public enum CountType {
    ANY,ALL,AT_LEAST,AT_MOST,NONE
}
