/*
 * Data model for the parsed contents of a transcription task's output. It holds a top-level vendor
 * block with language settings and a series of timed segments, and each segment carries its own
 * vendor word settings and a list of transcribed words. It extends JobOutputContents, so the
 * engine id, task id and generation date travel with these fields. The classes hold no logic and
 * are filled and read only through their getter and setter pairs. Every field is a wrapper type,
 * so a key that never arrives stays null instead of becoming 0 or false.
 */
package com.ralravia.automate.utils.models.internal.veritone.output;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

public class TranscriptionJobOutputContents extends JobOutputContents {

    /**
     * The key is named vendor here and also inside Transcription, but the types differ: at this
     * level it carries the word delimiter and writing direction, and per segment it carries word
     * attachment.
     */
    private LanguageSettings vendor;
    private List<Transcription> series;

    public LanguageSettings getVendor() { return vendor; }
    public List<Transcription> getSeries() { return series; }

    public void setVendor(LanguageSettings vendor) { this.vendor = vendor; }
    public void setSeries(List<Transcription> series) { this.series = series; }

    /**
     * One timed segment of the series; start and stop are separate boxed longs, and nothing checks
     * that start comes before stop or that either is set.
     */
    public static class Transcription {
        private Long startTimeMs;
        private Long stopTimeMs;
        private String language;
        private WordSettings vendor;
        private List<TranscribedWord> words;

        public Long getStartTimeMs() { return startTimeMs; }
        public Long getStopTimeMs() { return stopTimeMs; }
        public String getLanguage() {return language;}
        public WordSettings getVendor() { return vendor; }
        public List<TranscribedWord> getWords() { return words; }

        public void setStartTimeMs(Long startTimeMs) { this.startTimeMs = startTimeMs; }
        public void setStopTimeMs(Long stopTimeMs) { this.stopTimeMs = stopTimeMs; }
        public void setLanguage(String language) { this.language = language; }
        public void setVendor(WordSettings vendor) { this.vendor = vendor; }
        public void setWords(List<TranscribedWord> words) { this.words = words; }
    }

    public static class LanguageSettings {
        private String languageWordDelimiter;
        private String languageWritingDirection;

        public String getLanguageWordDelimiter() { return languageWordDelimiter; }
        public String getLanguageWritingDirection() { return languageWritingDirection; }

        public void setLanguageWordDelimiter(String languageWordDelimiter) {
            this.languageWordDelimiter = languageWordDelimiter;
        }
        public void setLanguageWritingDirection(String languageWritingDirection) {
            this.languageWritingDirection = languageWritingDirection;
        }
    }

    public static class WordSettings {
        private WordAttachesTo attachesTo;

        public WordAttachesTo getAttachesTo() { return attachesTo; }

        public void setAttachesTo(WordAttachesTo attachesTo) { this.attachesTo = attachesTo; }
    }

    /**
     * A single word entry with its confidence and a bestPath flag; the list it sits in keeps
     * whatever order it was given.
     */
    public static class TranscribedWord {
        private String word;
        private Double confidence;
        private Boolean bestPath;
        private Integer utteranceLength;

        public String getWord() { return word; }
        public Double getConfidence() { return confidence; }
        public Boolean getBestPath() { return bestPath; }
        public Integer getUtteranceLength() { return utteranceLength; }

        public void setWord(String word) { this.word = word; }
        public void setConfidence(Double confidence) { this.confidence = confidence; }
        public void setBestPath(Boolean bestPath) { this.bestPath = bestPath; }
        public void setUtteranceLength(Integer utteranceLength) { this.utteranceLength = utteranceLength; }
    }

    /**
     * Used to define the enum for the attachesTo setting
     */
    public enum WordAttachesTo {
        /**
         * The only constant, so attachesTo can hold PREVIOUS or null and nothing else.
         */
        PREVIOUS("previous");

        private final String value;

        WordAttachesTo(String value) {
            this.value = value;
        }

        /**
         * Jackson writes the constant as its lowercase value "previous" rather than the constant
         * name PREVIOUS.
         */
        @JsonValue
        public String getValue() {
            return this.value;
        }

        /**
         * toString matches getValue, so string concatenation and logging also show "previous".
         */
        @Override
        public String toString() {
            return this.value;
        }
    }
}
