/*
 * Marker subtype of CaseOperation for hold operations that adds no state of its own.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

public class HoldOperation extends CaseOperation {

}
