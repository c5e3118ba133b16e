package com.ralravia.automate.workflow.core.utils.cds;

import com.aspose.email.PersonalStorage;

/**
 * Where a message is found: the PST holding it and its entry ID in that PST.
 */
public class MessageRef {
    /**
     * Both fields are fixed at construction. The pair is what saveMessageToStream needs to locate
     * one message.
     */
    private final PersonalStorage pst;
    private final String id;

    public MessageRef(PersonalStorage pst, String id) {
        this.pst = pst;
        this.id = id;
    }

    public PersonalStorage getPst() {
        return pst;
    }

    public String getId() {
        return id;
    }
}
