package com.ralravia.automate.utils.ecc.responses.collections;

/**
 * A job that a collection created on a computer.
 */
public class CollectionJob {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints only the id, for example CollectionJob{id=7}.
        return "CollectionJob{" +
                "id=" + id +
                '}';
    }
}
