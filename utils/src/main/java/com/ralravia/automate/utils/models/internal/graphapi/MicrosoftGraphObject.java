/*
 * Base class for Microsoft Graph model objects: the OData context and id, ID, display name,
 * description, and created and last-modified times held as epoch milliseconds. The date-time
 * setters take ISO-8601 instant strings and convert them through parseDateTime, so timestamp
 * strings read from input are stored as numbers. Subclasses use parseUserIdentitySet to turn a
 * JSON node that is either a plain string or an object into an identity set, then parseUsername to
 * get a readable name from that set. The id property is written first when serialized.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.time.Instant;

@JsonPropertyOrder("id")
public class MicrosoftGraphObject {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MicrosoftGraphObject.class);

    @Schema(description = "@odata.context", example = "https://graph.microsoft.com/beta/compliance/ediscovery/$metadata#cases/$entity")
    @JsonProperty("@odata.context")
    private String oDataContext;

    @JsonProperty("@odata.id")
    private String oDataId;

    @Schema(description = "ID", example = "11111111-1111-1111-1111-111111111111")
    protected String id;

    @Schema(description = "Display Name", example = "Sample Name")
    protected String displayName;

    @Schema(description = "Description", example = "Sample description")
    protected String description;

    @Schema(description = "Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;

    @Schema(description = "Last Modified Date (Epoch)", example = "1641034800000")
    private Long lastModifiedDate;

    /**
     * Instant.parse needs an ISO-8601 instant that carries a zone, such as one ending in Z. A
     * string without a zone, or in any other format, throws DateTimeParseException rather than
     * returning null. Only a null input gives null.
     */
    protected Long parseDateTime(String dateTime) {
        if (dateTime != null) {
            return Instant.parse(dateTime).toEpochMilli();
        }
        return null;
    }

    protected MicrosoftGraphIdentitySet parseUserIdentitySet(JsonNode jsonNode) {
        // A bare string is treated as the user's display name, matching what
        // MicrosoftGraphIdentitySetDeserializer does for Gson input.
        if (jsonNode.getNodeType() == JsonNodeType.STRING) {
            var identitySet = new MicrosoftGraphIdentitySet();
            identitySet.setUser(new MicrosoftGraphIdentity());
            identitySet.getUser().setDisplayName(jsonNode.textValue());
            return identitySet;
        }
        // Objects are bound with a new ObjectMapper on each call. A binding failure is logged and
        // falls through to return null, as do arrays, numbers and other node types.
        if (jsonNode.getNodeType() == JsonNodeType.OBJECT) {
            try {
                ObjectReader objectReader = new ObjectMapper().readerFor(MicrosoftGraphIdentitySet.class);
                return objectReader.readValue(jsonNode);
            } catch (IOException e) {
                LOGGER.error("Error parsing user from identitySet", e);
            }
        }
        return null;
    }

    /**
     * Uses the user's display name and falls back to the user principal name. Returns null when
     * the set, its user, or both names are missing.
     */
    protected String parseUsername(MicrosoftGraphIdentitySet identitySet) {
        if (identitySet != null) {
            MicrosoftGraphIdentity user = identitySet.getUser();
            if (user != null) {
                String username = user.getDisplayName();
                if (username == null) {
                    username = user.getUserPrincipalName();
                }
                return username;
            }
        }
        return null;
    }

    public String getODataContext() {
        return oDataContext;
    }

    public void setODataContext(String oDataContext) {
        this.oDataContext = oDataContext;
    }

    public String getODataId() {
        return oDataId;
    }

    public void setODataId(String oDataId) {
        this.oDataId = oDataId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Overwrites createdDate with the parsed string; a null string resets it to null.
     */
    public void setCreatedDateTime(String createdDateTime) {
        createdDate = parseDateTime(createdDateTime);
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        lastModifiedDate = parseDateTime(lastModifiedDateTime);
    }

}
