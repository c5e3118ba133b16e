package com.ralravia.automate.utils.models.api.thirdparty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the result of parsing imported objects, including the list of parsed objects
 * and a count of invalid entries encountered during parsing.
 *
 * @param <T> the type of objects being parsed and stored in the result
 */
public class ImportedObjectsParseResult<T> {

    /**
     * The list of successfully parsed objects.
     */
    private List<T> objects = new ArrayList<>();

    /**
     * The count of invalid or malformed entries encountered during parsing.
     */
    private int invalidCount;

    /**
     * Adds an object to the list of successfully parsed objects.
     *
     * @param submission the object to add to the list
     */
    public void add(T submission) {
        // No null check; null entries are stored as given.
        objects.add(submission);
    }

    /**
     * Increments the count of invalid entries.
     */
    public void incrementInvalidCount() {
        // The count starts at 0 and is independent of the size of the object list.
        invalidCount++;
    }

    /**
     * Returns the list of parsed objects.
     *
     * @return a list of objects that were successfully parsed
     */
    public List<T> getObjects() {
        return objects;
    }

    /**
     * Sets the list of parsed objects.
     *
     * @param objects the list of objects to set as the result
     */
    public void setObjects(List<T> objects) {
        // Replaces the list reference. Later add() calls write into the caller's list.
        this.objects = objects;
    }

    /**
     * Returns the count of invalid entries encountered during parsing.
     *
     * @return the number of invalid entries
     */
    public int getInvalidCount() {
        return invalidCount;
    }

    /**
     * Sets the count of invalid entries encountered during parsing.
     *
     * @param invalidCount the count of invalid entries
     */
    public void setInvalidCount(int invalidCount) {
        this.invalidCount = invalidCount;
    }
}
