/*
 * Maps a MIME type id to its file type, kind and preferred extension, with one plain accessor pair
 * per field and no validation.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

public class MimeTypeUtilizationModel implements Serializable {

    /**
     * The fields have package-private access, so classes in this package can read and write them
     * directly without going through the setters.
     */
    String mimeTypeId;
    String fileType;
    String fileKind;
    String filePreferredExtension;

    public String getMimeTypeId() {
        return mimeTypeId;
    }

    public void setMimeTypeId(String mimeTypeId) {
        this.mimeTypeId = mimeTypeId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileKind() {
        return fileKind;
    }

    public void setFileKind(String fileKind) {
        this.fileKind = fileKind;
    }

    public String getFilePreferredExtension() {
        return filePreferredExtension;
    }

    public void setFilePreferredExtension(String filePreferredExtension) {
        this.filePreferredExtension = filePreferredExtension;
    }
}
