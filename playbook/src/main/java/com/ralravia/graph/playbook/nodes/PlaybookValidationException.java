/*
 * Unchecked, so load and applyTemplate can throw it without declaring it.
 */
package com.ralravia.graph.playbook.nodes;

import javax.annotation.Nonnull;

public class PlaybookValidationException extends RuntimeException{

    public PlaybookValidationException(@Nonnull String message) {
        super(message);
    }
}
