/*
 * Names a profile file a job needs, by file name and type, and records whether it is missing.
 * Equality and hashing use only name and type, so the missing flag does not affect set or map
 * membership.
 */
package com.ralravia.automate.utils.models.api.job;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobRequiredProfile implements Serializable {

    @Schema(description = "File Name", example = "Profile.xml")
    private String name;
    @Schema(description = "Profile Type")
    private LibraryNuixFileType profileType;

    @Schema(description = "Is profile missing?", example = "true")
    private boolean missing;

    public JobRequiredProfile(){
    }

    public JobRequiredProfile(String name, LibraryNuixFileType profileType){
        this.name = name;
        this.profileType = profileType;
    }

    @JsonProperty("missing")
    public boolean getMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * Marks the profile missing when its name is absent from the set for its type; for example,
     * Profile.xml with a set for its type holding only Other.xml gives true. The map must have an
     * entry for profileType, otherwise get returns null and contains throws.
     */
    public void setMissing(Map<LibraryNuixFileType, Set<String>> requiredProfiles) {
        this.missing = !requiredProfiles.get(profileType).contains(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JobRequiredProfile that = (JobRequiredProfile) o;
        return Objects.equals(name, that.name) &&
                profileType == that.profileType;

    }

    @Override
    public int hashCode() {

        return Objects.hash(name, profileType);
    }
}
