/*
 * Kinds of chat space a ChatSpace can hold, with an unspecified value listed first.
 */
package com.ralravia.automate.utils.models.internal.googleapi;

public enum ChatSpaceType {
    SPACE_TYPE_UNSPECIFIED,
    SPACE,
    GROUP_CHAT,
    DIRECT_MESSAGE
}
