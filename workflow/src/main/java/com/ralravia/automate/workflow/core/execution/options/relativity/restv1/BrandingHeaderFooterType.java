/*
 * Lists the header and footer kinds. Each constant stores a fixed API identifier that is separate
 * from its display text.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum BrandingHeaderFooterType {
    NONE("None"),
    PRODUCTION_BATES_NUMBER("ProductionBatesNumber"),
    FIELD("Field"),
    FREE_TEXT("FreeText"),
    ORIGINAL_IMAGE_NUMBER("OriginalImageNumber"),
    DOCUMENT_IDENTIFIER_AND_PAGE_NUMBER("DocumentIdentifierAndPageNumber"),
    ADVANCED_FORMATTING("AdvancedFormatting");

    String relativityIdentifier;

    BrandingHeaderFooterType(String relativityIdentifier) {
        this.relativityIdentifier = relativityIdentifier;
    }

    /**
     * Returns the fixed API string, such as "FreeText" for FREE_TEXT. Use this value, not
     * toString, when building requests.
     */
    public String getRelativityIdentifier() {
        return relativityIdentifier;
    }

    /**
     * Returns localized display text, which can differ from the API identifier.
     */
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
