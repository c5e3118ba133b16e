package com.ralravia.automate.utils.models.internal.graphapi;

/**
 * Directory user.
 */
public class User extends DirectoryObject {
}
