/*
 * Task payload for an ffmpeg step: a template choice plus an optional block of custom chunking,
 * frame rate and output format settings, added on top of the fields of TaskPayload. It carries
 * values only, with no defaults or range checks, so an unset property stays null.
 */
package com.ralravia.automate.utils.models.internal.veritone.payload;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.annotations.SerializedName;

public class FfmpegPayload extends TaskPayload {

    private FfmpegTemplate ffmpegTemplate;
    private CustomFfmpegProperties customFFMPEGProperties;

    public void setFfmpegTemplate(FfmpegTemplate ffmpegTemplate) {
        this.ffmpegTemplate = ffmpegTemplate;
    }
    public FfmpegTemplate getFfmpegTemplate() { return ffmpegTemplate; }

    public void setCustomFFMPEGProperties(CustomFfmpegProperties customFFMPEGProperties) {
        this.customFFMPEGProperties = customFFMPEGProperties;
    }
    public CustomFfmpegProperties getCustomFFMPEGProperties() { return customFFMPEGProperties; }

    public enum FfmpegTemplate {
        @SerializedName("audio") AUDIO("audio"),
        @SerializedName("video") VIDEO("video"),
        @SerializedName("frame") FRAME("frame"),
        @SerializedName("rawchunk") RAW_CHUNK("rawchunk");

        private final String value;

        FfmpegTemplate(String value) { this.value = value; }

        @JsonValue
        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() { return this.value; }
    }

    /**
     * The numbers are boxed, so a chunk size or frame rate of 0 stays distinct from one that was
     * never set, and negative values pass through unchecked.
     */
    public static class CustomFfmpegProperties {
        private Integer chunkSizeInSeconds;
        private Integer framesPerSecond;
        private String outputFormat;

        public void setChunkSizeInSeconds(Integer chunkSizeInSeconds) {
            this.chunkSizeInSeconds = chunkSizeInSeconds;
        }
        public Integer getChunkSizeInSeconds() {
            return chunkSizeInSeconds;
        }
        public void setFramesPerSecond(Integer framesPerSecond) { this.framesPerSecond = framesPerSecond; }
        public Integer getFramesPerSecond() { return framesPerSecond; }
        public void setOutputFormat(String outputFormat) { this.outputFormat = outputFormat; }
        public String getOutputFormat() { return outputFormat; }
    }
}
