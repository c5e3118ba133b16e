package com.ralravia.automate.workflow.core.utils.brainspace;

import java.util.Map;

/**
 * A page of Brainspace results read as plain maps.
 */
public class BrainspaceSearchResponse extends BrainspaceTypedSearchResponse<Map> {
}
