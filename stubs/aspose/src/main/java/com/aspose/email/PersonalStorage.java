// Stand-in for the e-mail library's Outlook data file (.pst) reader. No served library reads .pst
// files, so this stand-in reads none: fromStream refuses with an IOException that says so. The
// folder and message types it would return are plain holders.
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersonalStorage {
    private final FolderInfo rootFolder;

    private PersonalStorage(FolderInfo rootFolder) {
        this.rootFolder = rootFolder;
    }

    /** Always refuses: reading .pst files is not available in this replacement. */
    public static PersonalStorage fromStream(InputStream inputStream, PersonalStorageLoadOptions options) throws IOException {
        throw new IOException("Reading .pst files is not supported: this is a stand-in for the e-mail library, and no served library reads .pst");
    }

    public FolderInfo getRootFolder() {
        return rootFolder;
    }

    /** Writes the message of this entry id; a stand-in storage holds no messages to write. */
    public void saveMessageToStream(String entryId, OutputStream outputStream) throws IOException {
        throw new IOException("No message " + entryId + ": this stand-in reads no .pst contents");
    }

    public void close() {
    }
}
