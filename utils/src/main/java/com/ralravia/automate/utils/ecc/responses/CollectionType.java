/*
 * Plain enum of eight collection kinds that carries no data beyond its constant names.
 */
package com.ralravia.automate.utils.ecc.responses;

public enum CollectionType {
    SIMPLE,
    COLLECT_RELOCATE,
    DEPLOY_LAUNCH,
    DEPLOY_COLLECT_RELOCATE,
    DEPLOY_LAUNCH_COLLECT_RELOCATE,
    CUSTOM_TWO,
    CUSTOM_THREE,
    CUSTOM_FOUR
}
