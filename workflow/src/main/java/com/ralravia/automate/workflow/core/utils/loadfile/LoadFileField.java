package com.ralravia.automate.workflow.core.utils.loadfile;

import com.ralravia.automate.workflow.core.utils.cds.CdsCustomMetadata;

/**
 * This class is responsible for capturing the details to a field expected to be
 * present in the load file.
 *
 */
public class LoadFileField {

    private String name;
    private String type;
    private boolean edrmField;
    private String normalizedFieldName;
    private boolean loadFileField;
    private int index;

    /**
     * An LoadFileField instance can be created using values from a
     * CdsCustomMetadata object.
     *
     * @param metadata a CdsCustomMetadata object
     * @param type expected data type for the field
     * @param edrmField whether or not the field is an EDRM field
     * @param index the index position of the field in the package
     */
    public LoadFileField(CdsCustomMetadata metadata, String type, boolean edrmField, int index) {
        // The name comes from the metadata's toString value.
        this.name = metadata.toString();
        this.type = type;
        this.edrmField = edrmField;
        this.index = index;
        this.loadFileField = false;
        // The loadFileField flag must be set before this call, because normalization reads it to
        // choose the prefix.
        this.normalizedFieldName = this.normalizeFieldIdentifier(name);
    }

    /**
     * An LoadFileField instance can be created using a name for the field
     * provided.
     *
     * @param name name of the field
     * @param type expected data type for the field
     * @param edrmField whether or not the field is an EDRM field
     * @param index the index position of the field in the package
     */
    public LoadFileField(String name, String type, boolean edrmField, int index) {
        this.name = name;
        this.type = type;
        this.edrmField = edrmField;
        this.index = index;
        this.loadFileField = false;
        this.normalizedFieldName = this.normalizeFieldIdentifier(name);
    }

    /**
     * An LoadFileField instance can be created using values from a
     * CdsCustomMetadata object.
     *
     * @param metadata a CdsCustomMetadata object.
     * @param type expected data type for the field
     * @param index the index position of the field in the package
     */
    public LoadFileField(CdsCustomMetadata metadata, String type, int index) {
        this.name = metadata.toString();
        this.type = type;
        this.edrmField = false;
        this.index = index;
        this.loadFileField = false;
        this.normalizedFieldName = this.normalizeFieldIdentifier(name);
    }
    
    /**
     * An LoadFileField instance can be created using a name for the field
     * provided.
     *
     * @param name name of the field
     * @param type expected data type for the field
     * @param index the index position of the field in the package
     */
    public LoadFileField(String name, String type, int index) {
        this.name = name;
        this.type = type;
        this.edrmField = false;
        this.index = index;
        this.loadFileField = false;
        this.normalizedFieldName = this.normalizeFieldIdentifier(name);
    }

    /**
     * An LoadFileField instance can be created using a name for the field
     * provided.
     *
     * @param name name of the field
     * @param type expected data type for the field
     * @param index the index position of the field in the package
     * @param isLoadFileField whether or not the field is a load file field
     */
    public LoadFileField(String name, String type, int index, boolean isLoadFileField) {
        this.name = name;
        this.type = type;
        this.edrmField = false;
        this.index = index;
        // This is the only constructor that can set loadFileField to true, and it must do so
        // before normalizing, so that the name gets the "_LF_" prefix.
        this.loadFileField = isLoadFileField;
        this.normalizedFieldName = this.normalizeFieldIdentifier(name);
    }
    
    /**
     * This default constructor should not be used unless more strategic
     * population (calling all of the set methods) will be performed.
     */
    public LoadFileField() {
    }

    public String getName() {
        return name;
    }

    /**
     * The normalized name is not recalculated here, so the two can fall out of step.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEdrmField() {
        return edrmField;
    }

    public void setEdrmField(boolean edrmField) {
        this.edrmField = edrmField;
    }

    public String getNormalizedFieldName() {
        return normalizedFieldName;
    }

    public void setNormalizedFieldName(String normalizedFieldName) {
        this.normalizedFieldName = normalizedFieldName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    
    public boolean isLoadFileField(){
        return loadFileField;
    }
    
    /**
     * The normalized name keeps the prefix it was built with, even if this flag changes later.
     */
    public void setLoadFileField(boolean loadFileField){
        this.loadFileField = loadFileField;
    }
    
    // This method is used to normalize field identifier names by converting all spaces to underscores.
    // Only letters, digits, underscores, hyphens and periods are kept; any other character becomes an underscore.
    private String normalizeFieldIdentifier(String fieldName){
        String prefix = "_";
        
        // Load file fields are prefixed with "_LF_"
        if(isLoadFileField())
            prefix = "_LF_";
        
        // For example, "Date Sent/UTC" becomes "_Date_Sent_UTC", or "_LF_Date_Sent_UTC" for a load
        // file field. The name must not be null.
        return prefix+fieldName.replace(' ','_').replaceAll("[^a-zA-Z0-9_\\-.]","_"); 
    }
}
