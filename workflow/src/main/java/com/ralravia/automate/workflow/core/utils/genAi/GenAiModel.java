package com.ralravia.automate.workflow.core.utils.genAi;

/**
 * A model a GenAI service offers, by its ID and display name.
 */
public class GenAiModel {
    private String id;
    private String name;

    /**
     * getAvailableModels passes the id again as the name when a listing entry has no name.
     */
    public GenAiModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
