package com.ralravia.automate.workflow.core.execution.operations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/***
 * Represents a set of emails belonging to one thread.
 */
class EmailThread {
    private Set<ThreadItem> threadItems;
    private Map<String, Set<ThreadItem>> attachmentsMd5ToThreadItems;

    EmailThread(){
        // Hash sets, so adding the same ThreadItem more than once leaves a single entry.
        threadItems = new HashSet<>();

        // Holds md5 hash string as key which points to set of thread items that had attachments with that hash.
        // Used to identify duplicated attachments
        attachmentsMd5ToThreadItems = new HashMap<String, Set<ThreadItem>>();
    }

    /***
     * Getter for thread items.
     * @return A set of thread items.
     */
    Set<ThreadItem> getThreadItems(){
        return threadItems;
    }

    /***
     * Getter for dictionary where key is md5 hash of an attachment and value is a set of emails that had such attachment
     * @return The dictionary.
     */
    Map<String, Set<ThreadItem>> getAttachmentsMd5ToThreadItems(){
        return attachmentsMd5ToThreadItems;
    }

    /**
     * Builds the hash's set on first use; repeated calls with the same pair have no further
     * effect.
     */
    void addAttachment(String attachmentHash, ThreadItem threadItem){
        if(!attachmentsMd5ToThreadItems.containsKey(attachmentHash)){
            attachmentsMd5ToThreadItems.put(attachmentHash, new HashSet<ThreadItem>());
        }
        attachmentsMd5ToThreadItems.get(attachmentHash).add(threadItem);
    }
}
