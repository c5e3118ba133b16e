/*
 * Kinds of chat user a ChatSpaceUser can hold, with an unspecified value listed first.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

public enum ChatSpaceUserType {
    TYPE_UNSPECIFIED,
    HUMAN,
    BOT
}
