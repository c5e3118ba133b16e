/*
 * Two attachment kinds whose toString returns a capitalised word, "Regular" or "Modern", rather
 * than the constant name.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public enum CdsAttachmentType {
    REGULAR{
        @Override
        public String toString() {
            return "Regular";
        }
    }, MODERN {
        @Override
        public String toString() {
            return "Modern";
        }
    }
}
