package com.ralravia.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

/**
 * A header that a webhook trigger answers with. Two headers are equal when name, value and
 * description are all equal.
 */
public class WebhookTriggerHeader implements Serializable {
    @Schema(description = "Header Name", example = "Content-Type")
    private String name;
    @Schema(description = "Header Value", example = "application/json")
    private String value;
    /**
     * An empty description and a null one are different values, so two headers differing only in
     * that are not equal.
     */
    @Schema(description = "Header Description", example = "")
    private String description;

    public WebhookTriggerHeader() {
    }

    public WebhookTriggerHeader(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // header.
        if (obj == null || getClass() != obj.getClass())
            return false;
        WebhookTriggerHeader other = (WebhookTriggerHeader) obj;
        // Objects.equals treats two nulls as equal, and string comparison is case-sensitive, so
        // "content-type" and "Content-Type" differ.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals so equal headers share a hash; change both
        // together.
        return Objects.hash(name, value, description);
    }
}
