/*
 * Enumerates corpus kinds and converts free-text labels into these constants.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum CorpusType
{
    CORPUS_TYPE_UNSPECIFIED, MAIL, DRIVE, GROUPS, HANGOUTS_CHAT, VOICE;

    /**
     * Trims, uppercases and turns spaces into underscores, so " hangouts chat " becomes
     * HANGOUTS_CHAT. Text matching no constant makes valueOf throw IllegalArgumentException, and a
     * null argument throws NullPointerException at trim.
     */
    public static CorpusType normalizeType(final String type)
    {
        return CorpusType.valueOf(type.trim().toUpperCase().replace(" ", "_"));
    }

    public String toLocalizedString()
    {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
