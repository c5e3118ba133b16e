/*
 * Item-modifier callback that removes entities of every type in the given set from the item passed
 * to execute. An exception is logged rather than thrown, so a failing type skips only the types
 * after it in that call.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Set;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

public class RemoveEntitiesModifierCallback implements ItemModifierCallback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveEntitiesModifierCallback.class);

    private final Set<String> types;

    public RemoveEntitiesModifierCallback(Set<String> types) {
        this.types = types;
    }

    @Override
    public void execute(ItemModifier itemModifier) {
        try {
            for (String type : types) {
                itemModifier.removeEntitiesOfType(type);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot remove entity", e);
        }
    }
}
