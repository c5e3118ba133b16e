/*
 * Lists the kinds of library file. isNuixProfileType separates the eight profile and playbook
 * kinds from the six others, using a fixed set built once when the enum loads.
 */
package com.ralravia.automate.utils.models.api.filelibrary;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the type of a {@link FileLibraryFile}.
 */
public enum LibraryNuixFileType implements Serializable
{
    /**
     * JsonProperty with no value keeps each constant serialized under its own name.
     */
    @JsonProperty
    CONFIGURATION_PROFILE,
    @JsonProperty
    METADATA_PROFILE,
    @JsonProperty
    METADATA_IMPORT_PROFILE,
    @JsonProperty
    PLAYBOOK,
    @JsonProperty
    IMAGING_PROFILE,
    @JsonProperty
    OCR_PROFILE,
    @JsonProperty
    PROCESSING_PROFILE,
    @JsonProperty
    PRODUCTION_PROFILE,
    @JsonProperty
    NOT_NUIX_PROFILE,
    @JsonProperty
    CUSTOM_FILE,
    @JsonProperty
    PYTHON_SCRIPT,
    @JsonProperty
    POWERSHELL_SCRIPT,
    @JsonProperty
    JS_SCRIPT,
    @JsonProperty RUBY_SCRIPT;

    /**
     * Built from the constants above when the class loads; any new constant answers false until it
     * is added here.
     */
    private static final Set<LibraryNuixFileType> nuixProfileTypes = new HashSet<>(Arrays.asList(
            CONFIGURATION_PROFILE,
            METADATA_PROFILE,
            METADATA_IMPORT_PROFILE,
            PLAYBOOK,
            IMAGING_PROFILE,
            OCR_PROFILE,
            PROCESSING_PROFILE,
            PRODUCTION_PROFILE));

    /**
     * PLAYBOOK gives true, RUBY_SCRIPT or NOT_NUIX_PROFILE gives false, and null gives false
     * because HashSet.contains accepts null.
     */
    public static boolean isNuixProfileType(LibraryNuixFileType type)
    {
        return nuixProfileTypes.contains(type);
    }
}
