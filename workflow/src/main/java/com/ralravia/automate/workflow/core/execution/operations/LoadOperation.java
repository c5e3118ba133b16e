/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.ralravia.automate.workflow.core.execution.operations;

public class LoadOperation {
}
