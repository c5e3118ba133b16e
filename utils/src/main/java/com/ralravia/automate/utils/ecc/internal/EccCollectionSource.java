/*
 * Holds a source identifier, the EccIdentifierType saying how that identifier is written, a
 * collection strategy and any custom paths. EccCollectableSource copies its strategy and paths
 * from an instance of this class. The empty constructor and setters allow building one field at a
 * time, while the full constructor sets all four at once.
 */
package com.ralravia.automate.utils.ecc.internal;

import java.util.List;

public class EccCollectionSource{
    private String sourceIdentifier;
    private EccIdentifierType sourceIdentifierType;
    private EccCollectionStrategy sourceCollectionStrategy;
    private List<String> sourceCollectionCustomPaths;

    public EccCollectionSource() {
    }

    public EccCollectionSource(String sourceIdentifier, EccIdentifierType sourceIdentifierType, EccCollectionStrategy sourceCollectionStrategy, List<String> sourceCollectionCustomPaths) {
        this.sourceIdentifier = sourceIdentifier;
        this.sourceIdentifierType = sourceIdentifierType;
        this.sourceCollectionStrategy = sourceCollectionStrategy;
        this.sourceCollectionCustomPaths = sourceCollectionCustomPaths;
    }

    public String getSourceIdentifier() {
        return sourceIdentifier;
    }

    public void setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
    }

    public EccIdentifierType getSourceIdentifierType() {
        return sourceIdentifierType;
    }

    public void setSourceIdentifierType(EccIdentifierType sourceIdentifierType) {
        this.sourceIdentifierType = sourceIdentifierType;
    }

    public EccCollectionStrategy getSourceCollectionStrategy() {
        return sourceCollectionStrategy;
    }

    public void setSourceCollectionStrategy(EccCollectionStrategy sourceCollectionStrategy) {
        this.sourceCollectionStrategy = sourceCollectionStrategy;
    }

    public List<String> getSourceCollectionCustomPaths() {
        return sourceCollectionCustomPaths;
    }

    public void setSourceCollectionCustomPaths(List<String> sourceCollectionCustomPaths) {
        this.sourceCollectionCustomPaths = sourceCollectionCustomPaths;
    }

    @Override
    public String toString() {
        // The strategy must be set before this is called, since its toString is invoked directly.
        // The output is the identifier, "; ", then the strategy's localized text; a null
        // identifier prints as "null".
        return this.sourceIdentifier + "; " + this.sourceCollectionStrategy.toString();
    }
}
