/*
 * Maps each Relativity artifact type name to a fixed integer, read through getInt. The constants
 * are not in numeric order, so ordinal() does not match getInt().
 */
package com.ralravia.automate.workflow.core.utils.relativity;

public enum RelativityArtifactIdType
{
    VIEW(4),
    CLIENT(5),
    FIELD(14),
    LAYOUT(16),
    TAB(23),
    OBJECT_TYPE(25),
    RELATIVITY_SCRIPT(28),
    SEARCH_INDEX(29),
    USER(2),
    GROUP(3),
    MATTER(6),
    WORKSPACE(8),
    RESOURCE_POOL(31),
    FOLDER(9),
    SEARCH(15),
    SEARCH_CONTAINER(26);
    ;

    private final int value;
    private RelativityArtifactIdType(int newValue) {value = newValue;}
    public int getInt() { return value; }
}
