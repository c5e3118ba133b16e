/*
 * Holds one pairing of a corpus with a text value. It can be built empty and filled by setters, or
 * built from a row of two cells, where the corpus cell is normalized and the value is trimmed.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

public class QueryTerm
{
    @FormField(excludeValues = "CORPUS_TYPE_UNSPECIFIED")
    private CorpusType corpusType;

    @FormField
    private String value;

    public QueryTerm() {}

    public QueryTerm(final CorpusType corpusType, final String value)
    {
        this.corpusType = corpusType;
        // Only this constructor trims, so setValue stores its argument exactly as given.
        if (value != null) { this.value = value.trim(); }
    }

    /**
     * Cell 0 must be a String naming a corpus and cell 1 a String or null. A row shorter than two
     * cells throws ArrayIndexOutOfBoundsException, and non-String cells throw ClassCastException.
     */
    public static QueryTerm build(final Object[] queryLocationLine)
    {
        final CorpusType corpusType = CorpusType.normalizeType((String) queryLocationLine[0]);

        final String value = (String) queryLocationLine[1];

        return new QueryTerm(corpusType, value);
    }

    public CorpusType getCorpusType()
    {
        return corpusType;
    }

    public void setCorpusType(final CorpusType corpusType)
    {
        this.corpusType = corpusType;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(final String value)
    {
        this.value = value;
    }
}
