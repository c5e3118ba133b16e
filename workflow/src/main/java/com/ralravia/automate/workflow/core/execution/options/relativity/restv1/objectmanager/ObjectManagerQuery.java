/*
 * Describes an object query: the object type to read, the fields to return, an optional condition
 * string and an optional view or saved-search ID, all serialized by Gson under the annotated keys.
 * A workspace ID, parent ID and cache key are carried beside them. Values are assembled through
 * the nested builder, whose setters return the builder so calls can chain, and build() copies its
 * values into a new query. The query has getters but no setters.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityArtifactIdType;

import java.util.ArrayList;
import java.util.List;

public class ObjectManagerQuery {
    @SerializedName("ObjectType")
    private QueryObjectType objectType;
    @SerializedName("Fields")
    private List<QueryFieldIdentifier> fields;
    @SerializedName("Condition")
    private String condition;
    /**
     * These two keys start in lower case, unlike the others, and the annotation text is the exact
     * key sent.
     */
    @SerializedName("executingViewId")
    private Long executingViewId;
    @SerializedName("executingSavedSearchId")
    private Long executingSavedSearchId;
    @JsonIgnore
    private Long workspaceArtifactId;
    @JsonIgnore
    private Long parentArtifactId;
    @JsonIgnore
    private String cacheKey;

    /**
     * Leaves every field null and gives Gson a no-argument constructor to use when reading JSON.
     */
    public ObjectManagerQuery() {

    }

    public QueryObjectType getObjectType() {
        return objectType;
    }

    public List<QueryFieldIdentifier> getFields() {
        return fields;
    }

    public String getCondition() {
        return condition;
    }

    public Long getWorkspaceArtifactId() {
        return workspaceArtifactId;
    }

    public Long getParentArtifactId() {
        return parentArtifactId;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Long getExecutingViewId() {
        return executingViewId;
    }

    public Long getExecutingSavedSearchId() {
        return executingSavedSearchId;
    }

    /**
     * Copies references, not contents. The type object and field list are shared with the builder,
     * so adding fields or changing the type on the builder after build() also changes this query.
     */
    public ObjectManagerQuery(ObjectManagerQueryBuilder builder) {
        this.objectType = builder.objectType;
        this.fields = builder.fields;
        this.condition = builder.condition;
        this.workspaceArtifactId = builder.workspaceArtifactId;
        this.parentArtifactId = builder.parentArtifactId;
        this.cacheKey = builder.cacheKey;
        this.executingViewId = builder.viewId;
        this.executingSavedSearchId = builder.savedSearchId;
    }

    public static class ObjectManagerQueryBuilder {
        private QueryObjectType objectType;
        private List<QueryFieldIdentifier> fields;
        private Long workspaceArtifactId = null;
        private String condition = null;
        private Long parentArtifactId = null;
        private String cacheKey;
        private Long viewId = null;
        private Long savedSearchId = null;

        /**
         * Starts with an empty type object and an empty list, so a built query never has a null
         * object type or field list, even if no setter is called.
         */
        public ObjectManagerQueryBuilder() {
            this.objectType = new QueryObjectType();
            this.fields = new ArrayList<QueryFieldIdentifier>();
        }

        /**
         * This method and setObjectType write the same artifact type ID, so the later call wins.
         * The name and GUID are set on the same type object alongside it.
         */
        public ObjectManagerQueryBuilder setObjectTypeId(Long artifactTypeId) {
            this.objectType.setArtifactTypeId(artifactTypeId);
            return this;
        }

        public ObjectManagerQueryBuilder setObjectType(RelativityArtifactIdType artifactTypeId) {
            this.objectType.setArtifactTypeId((long) artifactTypeId.getInt());
            return this;
        }

        public ObjectManagerQueryBuilder setObjectTypeName(String typeName) {
            this.objectType.setName(typeName);
            return this;
        }

        public ObjectManagerQueryBuilder setObjectTypeGuid(String typeGuid) {
            this.objectType.setGuid(typeGuid);
            return this;
        }

        /**
         * Each add method appends a new identifier with just one of name, artifact ID or GUID set.
         * Duplicates are not filtered, so adding a name twice sends it twice.
         */
        public ObjectManagerQueryBuilder addField(String fieldName) {
            QueryFieldIdentifier fieldIdentifier = new QueryFieldIdentifier();
            fieldIdentifier.setName(fieldName);
            this.fields.add(fieldIdentifier);
            return this;
        }

        /**
         * With no arguments nothing is added, and the fields keep the order of the arguments.
         */
        public ObjectManagerQueryBuilder addFields(String... fieldNames) {
            for (String fieldName : fieldNames) {
                QueryFieldIdentifier fieldIdentifier = new QueryFieldIdentifier();
                fieldIdentifier.setName(fieldName);
                this.fields.add(fieldIdentifier);
            }
            return this;
        }

        public ObjectManagerQueryBuilder addFieldByArtifactId(Long fieldArtifactId) {
            QueryFieldIdentifier fieldIdentifier = new QueryFieldIdentifier();
            fieldIdentifier.setArtifactId(fieldArtifactId);
            this.fields.add(fieldIdentifier);
            return this;
        }

        public ObjectManagerQueryBuilder addFieldByGuid(String fieldGuid) {
            QueryFieldIdentifier fieldIdentifier = new QueryFieldIdentifier();
            fieldIdentifier.setGuid(fieldGuid);
            this.fields.add(fieldIdentifier);
            return this;
        }

        public ObjectManagerQueryBuilder setWorkspaceArtifactId(Long workspaceArtifactId) {
            this.workspaceArtifactId = workspaceArtifactId;
            return this;
        }

        public ObjectManagerQueryBuilder setCondition(String condition) {
            this.condition = condition;
            return this;
        }

        public ObjectManagerQueryBuilder setParentArtifactId(Long parentArtifactId) {
            this.parentArtifactId = parentArtifactId;
            return this;
        }

        public ObjectManagerQueryBuilder setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        public ObjectManagerQueryBuilder withViewId(Long viewId) {
            this.viewId = viewId;
            return this;
        }

        public ObjectManagerQueryBuilder withSavedSearchId(Long savedSearchId) {
            this.savedSearchId = savedSearchId;
            return this;
        }

        /**
         * VIEW fills the view ID and SAVED_SEARCH fills the saved-search ID, while any other type,
         * or null, changes neither. The other ID is not cleared, so calling this with VIEW and
         * then SAVED_SEARCH sends both.
         */
        public ObjectManagerQueryBuilder withExecutionMetadataId(ExportMetadataType type, Long executionMetadataId) {
            if (type == ExportMetadataType.VIEW) {
                this.viewId = executionMetadataId;
            } else if (type == ExportMetadataType.SAVED_SEARCH) {
                this.savedSearchId = executionMetadataId;
            }
            return this;
        }

        /**
         * Each call makes a new query, but all queries built from one builder share its type
         * object and field list.
         */
        public ObjectManagerQuery build() {
            return new ObjectManagerQuery(this);
        }
    }
}
