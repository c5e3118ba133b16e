package com.ralravia.automate.workflow.core.utils.loadfile;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Relationship object that stores ParentDocId, ChildDocId and Relationship Type
 */
public class Relationship {

    private String parentDocumentId;
    private String childDocumentId;
    private RelationshipType type;

    public Relationship(String parentDocumentId, String childDocumentId, RelationshipType type) {
        this.parentDocumentId = parentDocumentId;
        this.childDocumentId = childDocumentId;
        this.type = type;
    }

    /**
     * No-argument form leaves every field null; writeRelationshipXml then fails on the null type
     * unless a type has been set.
     */
    public Relationship() { }

    /**
     * Retrieve ParentDocId for Relationship
     * @return ParentDocId DocId of parent in this relationship
     */
    public String getParentDocumentId() {
        return parentDocumentId;
    }

    /**
     * Assign parent DocId for this relationship
     * @param parentDocumentId DocId of parent in this relationship
     */
    public void setParentDocumentId(String parentDocumentId) {
        this.parentDocumentId = parentDocumentId;
    }

    /**
     * Retrieve ChildDocId for this relationship
     * @return ChildDocId DocId of child in this relationship
     */
    public String getChildDocumentId() {
        return childDocumentId;
    }

    /**
     * Assign ChildDocId for this relationship
     * @param childDocumentId DocId of child in this relationship
     */
    public void setChildDocumentId(String childDocumentId) {
        this.childDocumentId = childDocumentId;
    }

    /**
     * Retrieve Type for this relationship
     * @return Type Of the relationship
     */
    public RelationshipType getType() {
        return type;
    }

    /**
     * Assign the type of the relationship
     * @param type Relationship type
     */
    public void setType(RelationshipType type) {
        this.type = type;
    }

    /**
     * Writes one Relationship element. The type goes out through its toString label, such as
     * "NearDupe".
     */
    public void writeRelationshipXml(Document xmlDocument, Element parentRelationshipXmlElement) {
        Element relationshipXmlElement = xmlDocument.createElement("Relationship");
        relationshipXmlElement.setAttribute("ParentDocId", parentDocumentId);
        relationshipXmlElement.setAttribute("ChildDocId", childDocumentId);
        relationshipXmlElement.setAttribute("Type", type.toString());

        parentRelationshipXmlElement.appendChild(relationshipXmlElement);
    }

    /**
     * Two relationships are equal when parent, child and type all match, so sets drop repeated
     * links; hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Relationship that = (Relationship) o;
        return Objects.equals(parentDocumentId, that.parentDocumentId) && Objects.equals(childDocumentId, that.childDocumentId) && type == that.type;
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(parentDocumentId);
        result = 31 * result + Objects.hashCode(childDocumentId);
        result = 31 * result + Objects.hashCode(type);
        return result;
    }
}
