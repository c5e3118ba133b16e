package com.ralravia.automate.utils.models.internal.veritone.output;

/**
 * Represents the output generated from a Veritone task
 */
public class JobOutput {

    /**
     * All fields use wrapper types, so any value the response omits stays null rather than
     * defaulting to zero or false.
     */
    private String name;
    private Long created;
    private Long size;

    /**
     * The contents may only be returned as a String.
     * See {@link JobOutput#contentsValid} to determine if the contents of the String
     * represents a specific JobOutput object type (e.g. {@link TranscriptionJobOutputContents})
     */
    private String contents;
    /**
     * Null when validity was never set; callers testing it as a primitive boolean would throw on
     * unboxing.
     */
    private Boolean contentsValid;

    public String getName() { return name; }
    public Long getCreated() { return created; }
    public Long getSize() { return size; }
    public String getContents() { return contents; }
    public Boolean getContentsValid() { return contentsValid; }

    public void setName(String name) { this.name = name; }
    public void setCreated(Long created) { this.created = created; }
    public void setSize(Long size) { this.size = size; }
    /**
     * Stores the raw text as given; it is not parsed or checked here, so contentsValid must be set
     * separately.
     */
    public void setContents(String contents) { this.contents = contents; }
    public void setContentsValid(Boolean contentsValid) { this.contentsValid = contentsValid; }
}
