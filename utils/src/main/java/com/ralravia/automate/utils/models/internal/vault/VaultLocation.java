/*
 * Describes one place to search: a corpus, a search method and a location value. Instances come
 * from setters, from the constructor, or from a three-cell row. The form annotations restrict the
 * selectable enum constants and tie whether the value field is enabled to the chosen search
 * method.
 */
package com.ralravia.automate.utils.models.internal.vault;

import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;

public class VaultLocation
{
    @FormField(excludeValues = "CORPUS_TYPE_UNSPECIFIED")
    private CorpusType corpusType;

    @FormField(excludeValues = "SEARCH_METHOD_UNSPECIFIED")
    private SearchMethod searchMethod;

    /**
     * This field is enabled through a NOT_EQUAL comparison against ENTIRE_ORG on the searchMethod
     * field.
     */
    @FormField(enableOn = @OnField(name = "searchMethod", value = "ENTIRE_ORG", comparisonOperator = ComparisonOperator.NOT_EQUAL))
    private String value;

    public VaultLocation() {}

    public VaultLocation(final CorpusType corpusType, final SearchMethod searchMethod, final String value)
    {
        this.corpusType = corpusType;
        this.searchMethod = searchMethod;
        // The value is trimmed only here; setValue keeps input as given, and null stays null.
        if (value != null) { this.value = value.trim(); }
    }

    /**
     * Expects three String cells: corpus, search method and value. For example, cell 0 "shared
     * drive" fails because no such CorpusType exists, while "drive" becomes DRIVE. Cell 1 goes
     * through SearchMethod's own normalizeType. Short rows throw ArrayIndexOutOfBoundsException.
     */
    public static VaultLocation build(final Object[] queryLocationLine)
    {
        final CorpusType corpusType = CorpusType.normalizeType((String) queryLocationLine[0]);

        final SearchMethod searchMethod = SearchMethod.normalizeType((String) queryLocationLine[1]);

        final String value = (String) queryLocationLine[2];

        return new VaultLocation(corpusType, searchMethod, value);
    }

    public CorpusType getCorpusType()
    {
        return corpusType;
    }

    public void setCorpusType(final CorpusType corpusType)
    {
        this.corpusType = corpusType;
    }

    public SearchMethod getSearchMethod()
    {
        return searchMethod;
    }

    public void setSearchMethod(final SearchMethod searchMethod)
    {
        this.searchMethod = searchMethod;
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
