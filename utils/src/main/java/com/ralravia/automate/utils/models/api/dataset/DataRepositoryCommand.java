/*
 * Pairs a Command with a map of string arguments for a request against a data repository;
 * CREATE_FOLDER is the only command the enum defines.
 */
package com.ralravia.automate.utils.models.api.dataset;

import java.util.Map;

public class DataRepositoryCommand {

    private Command command;
    private Map<String, String> body;
    
    public Command getCommand() {
        return command;
    }
    
    public Map<String, String> getBody() {
        return body;
    }
    
    public void setCommand(Command command) {
        this.command = command;
    }
    
    public void setBody(Map<String, String> body) {
        this.body = body;
    }
    
    public enum Command {
        CREATE_FOLDER
    }
    
}
