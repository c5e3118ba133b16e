/*
 * Pairs a name and an artifact id, stored in fields inherited from EligibleObject, with an index
 * type. The constructor sets all three and checks none of them, so nulls are kept.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

public class EligibleIndex extends EligibleObject {
    private RelativityIndexType indexType;

    public EligibleIndex(String name, Long artifactId, RelativityIndexType indexType) {
        this.name = name;
        this.artifactId = artifactId;
        this.indexType = indexType;
    }

    public RelativityIndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(RelativityIndexType indexType) {
        this.indexType = indexType;
    }
}
