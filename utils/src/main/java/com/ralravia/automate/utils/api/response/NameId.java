package com.ralravia.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A name and the id it resolves to.
 */
public class NameId {
    /**
     * The Schema descriptions only describe the fields in the API description; they do not check
     * the values.
     */
    @Schema(description = "Name")
    private String name;
    @Schema(description = "ID")
    private String id;

    /**
     * Stores both values as given; either can still be replaced through its setter.
     */
    public NameId(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
}
