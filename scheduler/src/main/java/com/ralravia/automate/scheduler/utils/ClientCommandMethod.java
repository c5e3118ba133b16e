package com.ralravia.automate.scheduler.utils;

/**
 *
 * enum to represent commands sent to a client.
 */
public enum ClientCommandMethod
{
    /**
     * Only these two commands are defined; a client handler that switches on this enum must cover
     * both.
     */
    INSTALL,
    UNINSTALL
}
