/*
 * Holds one search index record that Gson reads from or writes to JSON, with each field bound to a
 * capitalized JSON key by @SerializedName. Every field is a nullable wrapper or a String, so a key
 * missing from the JSON stays null rather than taking a primitive default. Callers reach the data
 * through public fields or through getters and setters. Records are combined in two ways: the copy
 * constructor clones every field, and merge folds another record's non-null fields into this one
 * while leaving id alone. Times, status and settings are kept as raw text that nothing here parses
 * or checks.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DtSearchIndex implements Serializable {
    /**
     * Identity of the record. merge never reads or writes it, so after a merge this record keeps
     * its own id even when the other record's id differs.
     */
    @SerializedName("ID")
    public Integer id;
    @SerializedName("Name")
    public String name;
    /**
     * Related ids are stored as given; nothing here checks that they are positive or point to
     * anything.
     */
    @SerializedName("SearchableSearchID")
    public Integer searchableSearchID;
    @SerializedName("RelativitySearchProviderID")
    public Integer relativitySearchProviderID;
    /**
     * Each flag has three states: true, false, or null when the key was absent. Unboxing a null
     * into a boolean throws NullPointerException.
     */
    @SerializedName("RecognizeDates")
    public Boolean recognizeDates;
    @SerializedName("SkipNumericValues")
    public Boolean skipNumericValues;
    @SerializedName("AccentSensitive")
    public Boolean accentSensitive;
    @SerializedName("IndexShareCodeArtifactID")
    public Integer indexShareCodeArtifactID;
    @SerializedName("EmailAddress")
    public String emailAddress;
    /**
     * Kept as one string, not a list; splitting it into words is left to whoever reads the field.
     */
    @SerializedName("NoiseWords")
    public String noiseWords;
    @SerializedName("AlphabetText")
    public String alphabetText;
    @SerializedName("LastBuildError")
    public String lastBuildError;
    /**
     * Raw text with no fixed set of values enforced here, so compare it against the exact strings
     * the JSON carries.
     */
    @SerializedName("Status")
    public String status;
    @SerializedName("SubIndexSize")
    public Integer subIndexSize;
    @SerializedName("DirtySettings")
    public String dirtySettings;
    /**
     * The three time fields are plain strings with no parsing or time zone handling, so comparing
     * them compares text.
     */
    @SerializedName("LastBuildStartTime")
    public String lastBuildStartTime;
    @SerializedName("LastBuildEndTime")
    public String lastBuildEndTime;
    @SerializedName("LastIndexStartTime")
    public String lastIndexStartTime;
    @SerializedName("FragmentationThreshold")
    public Integer fragmentationThreshold;

    /**
     * Leaves every field null; Gson can use this no-arg constructor and then fill only the keys
     * present in the JSON.
     */
    public DtSearchIndex() {

    }

    /**
     * Copies o field by field. Integer, Boolean and String are immutable, so sharing their
     * references still gives an independent record. A null o throws NullPointerException on the
     * first read.
     */
    public DtSearchIndex(DtSearchIndex o) {
        this.id = o.id;
        this.name = o.name;
        this.searchableSearchID = o.searchableSearchID;
        this.relativitySearchProviderID = o.relativitySearchProviderID;
        this.recognizeDates = o.recognizeDates;
        this.skipNumericValues = o.skipNumericValues;
        this.accentSensitive = o.accentSensitive;
        this.indexShareCodeArtifactID = o.indexShareCodeArtifactID;
        this.emailAddress = o.emailAddress;
        this.noiseWords = o.noiseWords;
        this.alphabetText = o.alphabetText;
        this.lastBuildError = o.lastBuildError;
        this.status = o.status;
        this.subIndexSize = o.subIndexSize;
        this.dirtySettings = o.dirtySettings;
        this.lastBuildStartTime = o.lastBuildStartTime;
        this.lastBuildEndTime = o.lastBuildEndTime;
        this.lastIndexStartTime = o.lastIndexStartTime;
        this.fragmentationThreshold = o.fragmentationThreshold;
    }

    /**
     * Overwrites each field of this record with o's value when that value is non-null and differs.
     * A null in o means no change, so merge can never clear a field back to null. Example: this
     * has name "A" and status "Done", and o has name "B" and status null; after merge, name is "B"
     * and status stays "Done". o is not modified, and a null o throws NullPointerException.
     */
    public void merge(DtSearchIndex o) {
        // equals is called on o's non-null value, so a null field in this record causes no
        // exception. Skipping equal values gives the same result as a plain non-null overwrite.
        if (o.name != null && !o.name.equals(this.name)) {
            this.name = o.name;
        }
        if (o.searchableSearchID != null && !o.searchableSearchID.equals(this.searchableSearchID)) {
            this.searchableSearchID = o.searchableSearchID;
        }
        if (o.relativitySearchProviderID != null && !o.relativitySearchProviderID.equals(this.relativitySearchProviderID)) {
            this.relativitySearchProviderID = o.relativitySearchProviderID;
        }
        // For flags a non-null false still wins: this true and o false yields false, because only
        // null counts as no value.
        if (o.recognizeDates != null && !o.recognizeDates.equals(this.recognizeDates)) {
            this.recognizeDates = o.recognizeDates;
        }
        if (o.skipNumericValues != null && !o.skipNumericValues.equals(this.skipNumericValues)) {
            this.skipNumericValues = o.skipNumericValues;
        }
        if (o.accentSensitive != null && !o.accentSensitive.equals(this.accentSensitive)) {
            this.accentSensitive = o.accentSensitive;
        }
        if (o.indexShareCodeArtifactID != null && !o.indexShareCodeArtifactID.equals(this.indexShareCodeArtifactID)) {
            this.indexShareCodeArtifactID = o.indexShareCodeArtifactID;
        }
        if (o.emailAddress != null && !o.emailAddress.equals(this.emailAddress)) {
            this.emailAddress = o.emailAddress;
        }
        if (o.noiseWords != null && !o.noiseWords.equals(this.noiseWords)) {
            this.noiseWords = o.noiseWords;
        }
        if (o.alphabetText != null && !o.alphabetText.equals(this.alphabetText)) {
            this.alphabetText = o.alphabetText;
        }
        // The same rule applies here: once set, the error text stays until a different non-null
        // text arrives or setLastBuildError(null) is called.
        if (o.lastBuildError != null && !o.lastBuildError.equals(this.lastBuildError)) {
            this.lastBuildError = o.lastBuildError;
        }
        if (o.status != null && !o.status.equals(this.status)) {
            this.status = o.status;
        }
        if (o.subIndexSize != null && !o.subIndexSize.equals(this.subIndexSize)) {
            this.subIndexSize = o.subIndexSize;
        }
        if (o.dirtySettings != null && !o.dirtySettings.equals(this.dirtySettings)) {
            this.dirtySettings = o.dirtySettings;
        }
        if (o.lastBuildStartTime != null && !o.lastBuildStartTime.equals(this.lastBuildStartTime)) {
            this.lastBuildStartTime = o.lastBuildStartTime;
        }
        if (o.lastBuildEndTime != null && !o.lastBuildEndTime.equals(this.lastBuildEndTime)) {
            this.lastBuildEndTime = o.lastBuildEndTime;
        }
        if (o.lastIndexStartTime != null && !o.lastIndexStartTime.equals(this.lastIndexStartTime)) {
            this.lastIndexStartTime = o.lastIndexStartTime;
        }
        // This is the last field handled. A new field needs its own branch here and a line in the
        // copy constructor, or both will skip it.
        if (o.fragmentationThreshold != null && !o.fragmentationThreshold.equals(this.fragmentationThreshold)) {
            this.fragmentationThreshold = o.fragmentationThreshold;
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSearchableSearchID() {
        return searchableSearchID;
    }

    public void setSearchableSearchID(Integer searchableSearchID) {
        this.searchableSearchID = searchableSearchID;
    }

    public Integer getRelativitySearchProviderID() {
        return relativitySearchProviderID;
    }

    public void setRelativitySearchProviderID(Integer relativitySearchProviderID) {
        this.relativitySearchProviderID = relativitySearchProviderID;
    }

    /**
     * Returns the wrapper, which may be null; Boolean.TRUE.equals(getRecognizeDates()) avoids the
     * unboxing exception.
     */
    public Boolean getRecognizeDates() {
        return recognizeDates;
    }

    public void setRecognizeDates(Boolean recognizeDates) {
        this.recognizeDates = recognizeDates;
    }

    public Boolean getSkipNumericValues() {
        return skipNumericValues;
    }

    public void setSkipNumericValues(Boolean skipNumericValues) {
        this.skipNumericValues = skipNumericValues;
    }

    public Boolean getAccentSensitive() {
        return accentSensitive;
    }

    public void setAccentSensitive(Boolean accentSensitive) {
        this.accentSensitive = accentSensitive;
    }

    public Integer getIndexShareCodeArtifactID() {
        return indexShareCodeArtifactID;
    }

    public void setIndexShareCodeArtifactID(Integer indexShareCodeArtifactID) {
        this.indexShareCodeArtifactID = indexShareCodeArtifactID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNoiseWords() {
        return noiseWords;
    }

    public void setNoiseWords(String noiseWords) {
        this.noiseWords = noiseWords;
    }

    public String getAlphabetText() {
        return alphabetText;
    }

    public void setAlphabetText(String alphabetText) {
        this.alphabetText = alphabetText;
    }

    public String getLastBuildError() {
        return lastBuildError;
    }

    public void setLastBuildError(String lastBuildError) {
        this.lastBuildError = lastBuildError;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getSubIndexSize() {
        return subIndexSize;
    }

    public void setSubIndexSize(Integer subIndexSize) {
        this.subIndexSize = subIndexSize;
    }

    public String getDirtySettings() {
        return dirtySettings;
    }

    public void setDirtySettings(String dirtySettings) {
        this.dirtySettings = dirtySettings;
    }

    public String getLastBuildStartTime() {
        return lastBuildStartTime;
    }

    public void setLastBuildStartTime(String lastBuildStartTime) {
        this.lastBuildStartTime = lastBuildStartTime;
    }

    public String getLastBuildEndTime() {
        return lastBuildEndTime;
    }

    public void setLastBuildEndTime(String lastBuildEndTime) {
        this.lastBuildEndTime = lastBuildEndTime;
    }

    public String getLastIndexStartTime() {
        return lastIndexStartTime;
    }

    public void setLastIndexStartTime(String lastIndexStartTime) {
        this.lastIndexStartTime = lastIndexStartTime;
    }

    public Integer getFragmentationThreshold() {
        return fragmentationThreshold;
    }

    public void setFragmentationThreshold(Integer fragmentationThreshold) {
        this.fragmentationThreshold = fragmentationThreshold;
    }

    /**
     * Strings print inside single quotes and numbers and flags print bare, for example
     * DtSearchIndex{id=5, name='Main', ...}. A null String prints as 'null' in quotes. Every field
     * appears in the output, emailAddress included.
     */
    @Override
    public String toString() {
        return "DtSearchIndex{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", searchableSearchID=" + searchableSearchID +
                ", relativitySearchProviderID=" + relativitySearchProviderID +
                ", recognizeDates=" + recognizeDates +
                ", skipNumericValues=" + skipNumericValues +
                ", accentSensitive=" + accentSensitive +
                ", indexShareCodeArtifactID=" + indexShareCodeArtifactID +
                ", emailAddress='" + emailAddress + '\'' +
                ", noiseWords='" + noiseWords + '\'' +
                ", alphabetText='" + alphabetText + '\'' +
                ", lastBuildError='" + lastBuildError + '\'' +
                ", status='" + status + '\'' +
                ", subIndexSize=" + subIndexSize +
                ", dirtySettings='" + dirtySettings + '\'' +
                ", lastBuildStartTime='" + lastBuildStartTime + '\'' +
                ", lastBuildEndTime='" + lastBuildEndTime + '\'' +
                ", lastIndexStartTime='" + lastIndexStartTime + '\'' +
                ", fragmentationThreshold=" + fragmentationThreshold +
                '}';
    }
}
