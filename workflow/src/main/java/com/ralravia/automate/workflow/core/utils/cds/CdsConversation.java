/*
 * Gathers one chat conversation's state while load-file items are processed: participants, the ids
 * that tie attachments back to it, an optional root item, and messages grouped by custodian.
 * Setting the root item copies its team, channel and message kind into the conversation. The root
 * item's location is rewritten with the sorted participant list whenever participants are set or
 * appended through the location-taking methods, so the root item must be set first for that update
 * to happen. All sets and the map start empty, and getters return the live collections.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.workflow.core.utils.loadfile.CdsLoadFileItem;

import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CdsConversation {
    private String conversationId;
    private Set<InternetAddress> participants;

    private CdsItem rootItem;
    private Set<String> immutableIds;
    private Set<String> fileIds;

    /**
     * Keyed by custodian; the LinkedHashMap keeps custodians in first-seen order and each list
     * keeps messages in the order added.
     */
    private Map<String, List<CdsLoadFileItem>> userMessages;

    private String teamName;
    private String channelName;
    private String messageKind;


    public CdsConversation(String conversationId) {
        this.conversationId = conversationId;
        this.participants = new LinkedHashSet<>();
        this.immutableIds = new HashSet<>();
        this.fileIds = new HashSet<>();
        this.userMessages = new LinkedHashMap<>();
    }

    /**
     * True if any one of three links holds: the family id is a known file id, the modern parent id
     * is a known immutable id, or the conversation ids match ignoring case.
     */
    public boolean isAttachmentFromConversation(String familyId, String modernParentId, String conversationId) {
        return (fileIds.contains(familyId) ||
                immutableIds.contains(modernParentId) ||
                this.conversationId.equalsIgnoreCase(conversationId)
        );
    }

    public void setRootItem(CdsItem rootItem) {
        this.rootItem = rootItem;
        // A null root clears the reference but leaves team, channel and message kind at their
        // earlier values.
        if (rootItem != null) {
            setChannelName(rootItem.getChannelName());
            setTeamName(rootItem.getTeamName());
            setMessageKind(rootItem.getMessageKind());
        }
    }

    public void setParticipants(Set<InternetAddress> participants, String location) {
        // Stores the given set itself, so later appends also change the caller's set.
        this.participants = participants;
        updateRootItemLocation(location);
    }

    public void appendParticipants(Set<InternetAddress> participants, String location) {
        // A null set is ignored entirely, including the location update.
        if (participants != null) {
            this.participants.addAll(participants);
            updateRootItemLocation(location);
        }
    }

    public void updateRootItemLocation(String location) {
        if (rootItem != null) {
            // AddressUtils.render sorts the participant text, so the location does not depend on
            // the order participants arrived.
            rootItem.setLocation(location, AddressUtils.render(participants));
        }
    }


    public void addMessage(CdsLoadFileItem item, CdsItem cdsItem) {
        addMessage(item, cdsItem.getCustodian(), cdsItem.getLocationName());
    }

    public void addMessage(CdsLoadFileItem item, String custodian, String locationName) {
        if (item == null) return;

        if (custodian == null || custodian.trim().isEmpty()) {
            custodian = locationName;
            if (custodian == null || custodian.trim().isEmpty()) {
                custodian = AddressUtils.renderShort(item.getItem().getSender());
            }
        }
        List<CdsLoadFileItem> userChatMessages = userMessages.get(custodian);
        if (userChatMessages == null) {
            userChatMessages = new ArrayList<>();
        }
        userChatMessages.add(item);
        userMessages.put(custodian, userChatMessages);
    }

    public String getConversationId() {
        return conversationId;
    }

    public Set<InternetAddress> getParticipants() {
        return participants;
    }

    public CdsItem getRootItem() {
        return rootItem;
    }

    public Set<String> getImmutableIds() {
        return immutableIds;
    }

    public Set<String> getFileIds() {
        return fileIds;
    }

    public Map<String, List<CdsLoadFileItem>> getUserMessages() {
        return userMessages;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getMessageKind() {
        return messageKind;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Unlike the two-argument setter, this one leaves the root item's location unchanged.
     */
    public void setParticipants(Set<InternetAddress> participants) {
        this.participants = participants;
    }

    public void setImmutableIds(Set<String> immutableIds) {
        this.immutableIds = immutableIds;
    }

    public void setFileIds(Set<String> fileIds) {
        this.fileIds = fileIds;
    }

    public void setUserMessages(Map<String, List<CdsLoadFileItem>> userMessages) {
        this.userMessages = userMessages;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setMessageKind(String messageKind) {
        this.messageKind = messageKind;
    }
}
