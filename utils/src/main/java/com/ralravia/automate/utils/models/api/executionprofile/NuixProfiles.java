/*
 * Holds eight String-to-String maps: configuration, metadata, metadata import, processing,
 * production, imaging and OCR profiles, plus playbooks. It is a serializable API model whose
 * Schema annotations point the generated OpenAPI document at shared component schemas. Getters
 * return the stored map itself, and setters keep the caller's reference, so a map set or fetched
 * here stays shared with whoever else holds it. clone is how a caller gets maps of its own: the
 * copy receives a fresh LinkedHashMap for each of the eight fields.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents the different profiles available in Nuix Automate. It is used to store and retrieve profile information.
 */
public class NuixProfiles implements Serializable, Cloneable
{

    /**
     * Each map's ref points at the NuixProfilesValues component schema instead of a schema
     * inferred from Map<String, String>; only playbooks points at a different one.
     */
    @Schema(description = "Configuration Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> configurationProfiles;
    @Schema(description = "Metadata Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> metadataProfiles;
    @Schema(description = "Metadata Import Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> metadataImportProfiles;
    /**
     * Playbooks use NuixPlaybooksValues, so their documented shape can differ from the seven
     * profile maps.
     */
    @Schema(description = "Playbooks", ref = "#/components/schemas/NuixPlaybooksValues")
    private Map<String, String> playbooks;
    @Schema(description = "Processing Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> processingProfiles;
    @Schema(description = "Production Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> productionProfiles;
    @Schema(description = "Imaging Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> imagingProfiles;
    @Schema(description = "OCR Profiles", ref = "#/components/schemas/NuixProfilesValues")
    private Map<String, String> ocrProfiles;

    /**
     * Leaves all eight maps null until a setter runs; a clone of such an object still ends with
     * eight empty maps.
     */
    public NuixProfiles()
    {

    }

    /**
     * Returns the live map, so a caller's put or remove changes this object, and the result is
     * null if nothing was set.
     */
    public Map<String, String> getConfigurationProfiles()
    {
        return configurationProfiles;
    }

    /**
     * Stores the given reference as is, so later changes the caller makes to that map show up
     * here.
     */
    public void setConfigurationProfiles(Map<String, String> configurationProfiles)
    {
        this.configurationProfiles = configurationProfiles;
    }

    public Map<String, String> getMetadataProfiles()
    {
        return metadataProfiles;
    }

    public void setMetadataProfiles(Map<String, String> metadataProfiles)
    {
        this.metadataProfiles = metadataProfiles;
    }

    public Map<String, String> getMetadataImportProfiles()
    {
        return metadataImportProfiles;
    }

    /**
     * Like the other getters, this hands out the stored map itself.
     */
    public Map<String, String> getPlaybooks()
    {
        return playbooks;
    }

    public void setMetadataImportProfiles(Map<String, String> metadataImportProfiles)
    {
        this.metadataImportProfiles = metadataImportProfiles;
    }

    public Map<String, String> getProcessingProfiles()
    {
        return processingProfiles;
    }

    public void setProcessingProfiles(Map<String, String> processingProfiles)
    {
        this.processingProfiles = processingProfiles;
    }

    public Map<String, String> getProductionProfiles()
    {
        return productionProfiles;
    }

    public void setProductionProfiles(Map<String, String> productionProfiles)
    {
        this.productionProfiles = productionProfiles;
    }

    public Map<String, String> getImagingProfiles()
    {
        return imagingProfiles;
    }

    public void setImagingProfiles(Map<String, String> imagingProfiles)
    {
        this.imagingProfiles = imagingProfiles;
    }

    public Map<String, String> getOcrProfiles()
    {
        return ocrProfiles;
    }

    public void setOcrProfiles(Map<String, String> ocrProfiles)
    {
        this.ocrProfiles = ocrProfiles;
    }

    /**
     * Gives the copy its own LinkedHashMap for configuration, processing, production, metadata,
     * metadata import, imaging and OCR profiles and playbooks, so putting or removing entries on the copy leaves this object's
     * maps unchanged. Keys and values are Strings, so copying the entries is enough.
     */
    @Override
    public NuixProfiles clone()
    {
        try {
            // super.clone copies field references, so at this point all eight maps are still
            // shared with the original; each block below replaces one.
            NuixProfiles clonedObject = (NuixProfiles)super.clone();

            // A new map is made even when the source is null, so no map on the copy is null: with
            // configurationProfiles null and playbooks {"a"="b"}, the copy gets an empty
            // configurationProfiles and its own playbooks {"a"="b"}.
            clonedObject.configurationProfiles = new LinkedHashMap<>();
            if(configurationProfiles != null) {
                // putAll adds entries in the source map's iteration order, and LinkedHashMap keeps
                // that order for the copy.
                clonedObject.configurationProfiles.putAll(configurationProfiles);
            }

            clonedObject.processingProfiles = new LinkedHashMap<>();
            if(processingProfiles != null) {
                clonedObject.processingProfiles.putAll(processingProfiles);
            }

            clonedObject.productionProfiles = new LinkedHashMap<>();
            if(productionProfiles != null) {
                clonedObject.productionProfiles.putAll(productionProfiles);
            }

            clonedObject.metadataProfiles = new LinkedHashMap<>();
            if(metadataProfiles != null) {
                clonedObject.metadataProfiles.putAll(metadataProfiles);
            }

            clonedObject.imagingProfiles = new LinkedHashMap<>();
            if(imagingProfiles != null) {
                clonedObject.imagingProfiles.putAll(imagingProfiles);
            }

            clonedObject.ocrProfiles = new LinkedHashMap<>();
            if(ocrProfiles != null) {
                clonedObject.ocrProfiles.putAll(ocrProfiles);
            }

            clonedObject.metadataImportProfiles = new LinkedHashMap<>();
            if(metadataImportProfiles != null) {
                clonedObject.metadataImportProfiles.putAll(metadataImportProfiles);
            }

            clonedObject.playbooks = new LinkedHashMap<>();
            if(playbooks != null) {
                clonedObject.playbooks.putAll(playbooks);
            }

            // All eight fields have now been replaced; a new map field must get its own block
            // above or it stays shared with the original.
            return clonedObject;
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone throws this only when the class does not implement Cloneable, so this
            // null return is reached only if Cloneable is removed from the declaration.
            return null;
        }
    }
}
