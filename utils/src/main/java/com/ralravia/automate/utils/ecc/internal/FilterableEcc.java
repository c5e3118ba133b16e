package com.ralravia.automate.utils.ecc.internal;

/**
 * Base of the ECC objects that can be looked up by id, name or name pattern
 * ({@link EccUtils#filter}); each names its own type for messages.
 */
public abstract class FilterableEcc {
    /**
     * A primitive int, so an object whose id was never set has 0 here, not null.
     */
    private int id;
    private String name;

    /**
     * @return lowercase name of the object type, for example "computer"
     */
    public abstract String getTypeName();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
