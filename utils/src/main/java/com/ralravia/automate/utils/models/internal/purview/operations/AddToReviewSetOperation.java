/*
 * Marker subtype of CaseOperation for add-to-review-set operations that adds no state of its own.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

public class AddToReviewSetOperation extends CaseOperation {

}
