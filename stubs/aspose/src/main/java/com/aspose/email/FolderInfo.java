// Stand-in for the e-mail library's .pst folder (see PersonalStorage): a plain holder of messages
// and subfolders.
package com.aspose.email;

public class FolderInfo {
    private final MessageInfoCollection contents = new MessageInfoCollection();
    private final FolderInfoCollection subFolders = new FolderInfoCollection();

    public MessageInfoCollection getContents() {
        return contents;
    }

    public FolderInfoCollection getSubFolders() {
        return subFolders;
    }
}
