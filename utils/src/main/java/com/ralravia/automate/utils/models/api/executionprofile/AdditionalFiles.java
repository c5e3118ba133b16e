/*
 * Serializable API model with two string-keyed maps of AdditionalFile entries, files and
 * fileParameters; its clone gives the copy its own files map.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdditionalFiles implements Serializable, Cloneable {

    @Schema(description = "Files")
    private Map<String,AdditionalFile> files;

    @Schema(description = "File Parameters")
    private Map<String,AdditionalFile> fileParameters;

    public Map<String,AdditionalFile> getFiles() {
        return files;
    }

    public void setFiles(Map<String, AdditionalFile> files) {
        this.files = files;
    }

    public Map<String,AdditionalFile> getFileParameters() { return fileParameters; }

    public void setFileParameters(Map<String, AdditionalFile> fileParameters) {
        this.fileParameters = fileParameters;
    }

    /**
     * Copies files into a new LinkedHashMap in the source's iteration order and clones each value,
     * so a null value throws NullPointerException and a null files map becomes empty.
     * fileParameters keeps the reference super.clone copied, so it is shared with the source. The
     * catch cannot be reached because the class implements Cloneable.
     */
    @Override
    public AdditionalFiles clone() {

        try {

            AdditionalFiles clonedObject = (AdditionalFiles) super.clone();

            clonedObject.files = new LinkedHashMap<>();
            if(files != null) {
                for(String key : files.keySet()) {
                    clonedObject.files.put(key, files.get(key).clone());
                }
            }

            return clonedObject;

        } catch (CloneNotSupportedException e) {
            return null;
        }

    }
}
