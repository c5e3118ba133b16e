/*
 * Adds a prepared set of entities to an item when the item modifier invokes this callback. The
 * map's key is the entity type and each counted value is added once per count, so repeated
 * occurrences become repeated entity entries.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.Map;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

public class AddEntitiesModifierCallback implements ItemModifierCallback {
  private static final LoggerWrapper LOGGER =
      LogManagerUtils.getLogger(AddEntitiesModifierCallback.class);

  private final Map<String, List<CountedEntity>> entities;

  AddEntitiesModifierCallback(Map<String, List<CountedEntity>> entities) {
    this.entities = entities;
  }

  @Override
  public void execute(ItemModifier itemModifier) {
    try {
      for (Map.Entry<String, List<CountedEntity>> entry : this.entities.entrySet()) {
        String entityType = entry.getKey();

        List<CountedEntity> entityValues = entry.getValue();
        for (CountedEntity countedEntity : entityValues) {
          // A count of 3 adds the same value three times; zero or a negative count adds nothing.
          for (int i = 0; i < countedEntity.getCount(); i++) {
            itemModifier.addEntity(entityType, countedEntity.getValue());
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("Cannot assign entities", e);
    }
  }
}
