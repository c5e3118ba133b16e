/*
 * Receives one item's identifier, description, collection name and whether it was already there.
 */
package com.ralravia.automate.workflow.core.execution.events;

public interface ItemHandledCallback
{
  public void itemHandled(String itemIdentifier, String itemDescription, String currentCollectionName, boolean alreadyInCollection);
}
