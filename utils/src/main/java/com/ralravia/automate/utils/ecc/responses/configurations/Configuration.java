package com.ralravia.automate.utils.ecc.responses.configurations;

import com.ralravia.automate.utils.ecc.internal.FilterableEcc;
import com.ralravia.automate.utils.ecc.responses.tasks.Task;

import java.util.List;

/**
 * Representation of a collection configuration from ECC API, with its tasks.
 */
public class Configuration extends FilterableEcc {
    /**
     * Null until set; check for null before iterating the tasks.
     */
    private List<Task> tasks;

    @Override
    public String getTypeName() {
        // Lowercase type name used in messages, as FilterableEcc.getTypeName asks.
        return "configuration";
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }
}
