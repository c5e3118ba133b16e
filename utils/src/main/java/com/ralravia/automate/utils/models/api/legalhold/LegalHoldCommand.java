package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * A command to run on a legal hold; issuing and releasing holds act on the given users only.
 */
public class LegalHoldCommand implements Serializable {
    @Schema(description = "Command")
    private Command command;

    /**
     * A set, so each user ID appears at most once. It stays null until set.
     */
    @Schema(description = "User IDs")
    private Set<String> userIds;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }
}
