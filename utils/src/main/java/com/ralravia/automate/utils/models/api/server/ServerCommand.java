package com.ralravia.automate.utils.models.api.server;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Command sent to a server.
 */
public class ServerCommand implements Serializable {
    /**
     * The only field; null until set.
     */
    @Schema(description = "Command")
    private Command command;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
