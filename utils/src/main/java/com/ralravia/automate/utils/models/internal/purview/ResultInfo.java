package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Result of an operation: a code, a subcode and a message.
 */
public class ResultInfo {
    @Schema(description = "Code", example = "0")
    private Integer code;
    @Schema(description = "Subcode", example = "0")
    private Integer subcode;
    @Schema(description = "Message", example = "Sample message")
    private String message;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getSubcode() {
        return subcode;
    }

    public void setSubcode(Integer subcode) {
        this.subcode = subcode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Two results are equal when code, subcode and message all match; a null field equals only
     * null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ResultInfo.
        if (obj == null || getClass() != obj.getClass())
            return false;
        ResultInfo other = (ResultInfo) obj;
        return Objects.equals(code, other.code) && Objects.equals(subcode, other.subcode) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal results hash alike; change both
        // together.
        return Objects.hash(code, subcode, message);
    }
}
