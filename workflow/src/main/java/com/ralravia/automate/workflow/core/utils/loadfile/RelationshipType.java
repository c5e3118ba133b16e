/*
 * Kinds of document relationship. Each constant's toString gives the label that Relationship
 * writes into its Type attribute, such as "NearDupe" for NEAR_DUPE.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

/**
 * Convenience enumeration for documenting the various relationships
 * between documents
 */
public enum RelationshipType {

    ATTACHMENT {
        public String toString() { return "Attachment"; }
    },
    CONTAINER {
        public String toString() { return "Container" ; }
    },
    DISCUSSION {
        public String toString() { return "Discussion"; }
    },
    NEAR_DUPE {
        public String toString() { return "NearDupe";}
    }
}
