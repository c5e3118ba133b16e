/*
 * Result of a collection, made of an integer collection id and a list of CollectionComputer
 * entries. toString nests each computer's toString, so the output also lists every job; an unset
 * list prints as null.
 */
package com.ralravia.automate.utils.ecc.responses.collections;

import java.util.List;

public class CollectionResponse {
    private int collectionId;
    private List<CollectionComputer> computers;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public List<CollectionComputer> getComputers() {
        return computers;
    }

    public void setComputers(List<CollectionComputer> computers) {
        this.computers = computers;
    }

    @Override
    public String toString() {
        return "CollectionResponse{" +
                "collectionId=" + collectionId +
                ", computers=" + computers +
                '}';
    }
}
