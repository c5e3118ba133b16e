package com.ralravia.automate.workflow.core.utils.cds;

public enum CdsConversationSource {
    /**
     * Tells whether the conversation id was made by this code or read from the load file.
     */
    GENERATED,  // Conversation id was generated
    PREDEFINED; // Used a conversation id from the load file

}
