package com.ralravia.automate.utils.ecc.responses.tasks;

/**
 * File type section of a task; no field of it is read.
 */
public class FileType {
}
