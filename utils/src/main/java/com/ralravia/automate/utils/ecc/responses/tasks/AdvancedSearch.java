package com.ralravia.automate.utils.ecc.responses.tasks;

/**
 * Advanced search section of a task; no field of it is read.
 */
public class AdvancedSearch {
}
