package com.ralravia.automate.utils.models.internal.purview;

/**
 * An eDiscovery Review Set object which contains the items in a review set.
 */
public class EDiscoveryReviewSet extends EDiscoveryObject
{
    
}
