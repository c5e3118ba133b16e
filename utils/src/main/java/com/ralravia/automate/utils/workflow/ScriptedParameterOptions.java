/*
 * Bundles the settings of a scripted parameter: the script source and its language, the names of
 * parameters it depends on, and whether it runs from a library file identified by id. Instances
 * start from defaults or are copied out of a Parameter, and they can be cloned for independent
 * editing. They render as the localized language name followed by " Script".
 */
package com.ralravia.automate.utils.workflow;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScriptedParameterOptions implements Serializable, Cloneable {
    private String scriptCode;
    private ScriptLanguage scriptLanguage;
    private Set<String> dependantParameters;
    private boolean useLibraryFile;
    private String libraryFileId;

    /**
     * Defaults are Python with empty code, an empty insertion-ordered dependency set and no
     * library file, so no field starts null.
     */
    public ScriptedParameterOptions() {
        this.scriptLanguage = ScriptLanguage.PYTHON;
        this.scriptCode = "";
        this.dependantParameters = new LinkedHashSet<>();
        this.useLibraryFile = false;
        this.libraryFileId = "";
    }

    /**
     * A null parameter yields the same defaults as the no-arg constructor; otherwise each field is
     * taken from the parameter's getters as they return it.
     */
    public ScriptedParameterOptions(Parameter parameter) {
        if (parameter == null) {
            this.scriptCode = "";
            this.scriptLanguage = ScriptLanguage.PYTHON;
            this.dependantParameters = new LinkedHashSet<>();
            this.useLibraryFile = false;
            this.libraryFileId = "";

            return;
        }

        this.scriptCode = parameter.getScriptCode();
        this.scriptLanguage = parameter.getScriptLanguage();
        this.dependantParameters = parameter.getDependantParameters();
        this.useLibraryFile = parameter.isUseLibraryFile();
        this.libraryFileId = parameter.getLibraryFileId();
    }

    /**
     * The copy is shallow except for the dependency set, which is rebuilt as a new LinkedHashSet.
     * Adding or removing names on the clone therefore leaves the original untouched and keeps the
     * order, while a null set stays null. The catch is not expected to run, because the class
     * implements Cloneable.
     */
    @Override
    public ScriptedParameterOptions clone() {
        try {
            ScriptedParameterOptions clone = (ScriptedParameterOptions) super.clone();
            if (this.dependantParameters != null) {
                clone.dependantParameters = new LinkedHashSet<>(this.dependantParameters);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getScriptCode() {
        return scriptCode;
    }

    public void setScriptCode(String scriptCode) {
        this.scriptCode = scriptCode;
    }

    public ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(ScriptLanguage scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public Set<String> getDependantParameters() {
        return dependantParameters;
    }

    public void setDependantParameters(Set<String> dependantParameters) {
        this.dependantParameters = dependantParameters;
    }

    public boolean isUseLibraryFile() {
        return useLibraryFile;
    }

    public void setUseLibraryFile(boolean useLibraryFile) {
        this.useLibraryFile = useLibraryFile;
    }

    public String getLibraryFileId() {
        return libraryFileId;
    }

    public void setLibraryFileId(String libraryFileId) {
        this.libraryFileId = libraryFileId;
    }

    @Override
    public String toString() {
        if (scriptLanguage!=null) {
            return scriptLanguage.toLocalizedString() + " Script";
        }
        return "";
    }
}
