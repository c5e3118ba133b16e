/*
 * Marker subtype of CaseOperation for index operations that adds no state of its own.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

public class IndexOperation extends CaseOperation {

}
