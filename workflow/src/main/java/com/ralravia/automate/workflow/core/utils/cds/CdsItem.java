/*
 * Holds one item read from a load file, with its identifiers, message fields, call and recording
 * fields, and metadata, and answers questions that classify it. Most members store and return a
 * value, but a few setters do more: setting the item class can mark the item as a system message,
 * and setting the sender or the recipients keeps the sender out of the recipient set whichever is
 * called first. Setting the team and channel together rewrites the channel name when the two names
 * match. The location is built by CdsUtils from fields that must already be set, and it is encoded
 * again each time it is read.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileItem;

import jakarta.mail.internet.InternetAddress;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mutable record that callers fill through setters; clone copies the four collection fields, while
 * the recipient set, the attachment list, addresses and dates stay shared between the original and
 * the clone.
 */
public class CdsItem implements Cloneable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsItem.class);
    /**
     * String.matches must match the whole immutable id, so the lazy prefix takes any leading text;
     * for example "x.html-mimeatt-2" matches, while "x.html" does not.
     */
    private static final String HTML_MIMEATT_EXTENSION_REGEX = ".*?\\.html-mimeatt[a-zA-Z0-9-]*$";
    /**
     * Tested against the whole input path; it matches when a name ending in either literal
     * alternative is followed by ".html" and any trailing text.
     */
    private static final String MSG_CARD_ATTACHMENT = ".*?(Copilot\\sin\\s[a-zA-Z]+|Card)\\.html.*?$";
    /**
     * isCopilotItem lower-cases the item class before comparing, so this prefix must stay all
     * lower case or no item will ever match.
     */
    private static final String COPILOT_ITEM_CLASS_PREFIX = "ipm.skypeteams.message.copilot.";

    private CdsFileClassType fileClass;
    private String itemClass;
    private String documentId;
    private String immutableId;
    private String familyId;
    private String fileId;
    private String parentId;
    private String locationName;
    private String location;
    private String path;
    private String nativeExportPath;
    private String fileLocation;
    private String fileExtension;
    private String modernParentId;
    private String inputPath;
    private String hash;

    // Message properties
    private String subjectLine;
    /**
     * Set only through setTeamsMessageType, often with the result of
     * getTeamsMessageTypeFromParent; isConversation and isCopilotConversation read it.
     */
    private CdsTeamsMessageType teamsMessageType;
    private CdsCopilotApplication copilotApplication;
    private Set<String> copilotLinks;
    private InternetAddress sender;
    /**
     * After setSender or setRecipients has run, this set never holds the current sender.
     */
    private Set<InternetAddress> recipients;
    private String messageKind;
    private String conversationId;
    private String conversationType;
    private String internetMessageId;
    private String content;
    private String systemMessageId;
    private String clientMessageId;
    private String parentConversationId;
    /**
     * Starts as an empty insertion-ordered set, so ids keep the order in which they were added.
     */
    private Set<String> parentMessageIds;
    private List<String> messageAttachmentPaths = new ArrayList<>();
    private CdsConversationMimeType conversationMimeType;
    private CdsConversationSource conversationSource;
    private List<CdsConversationReaction> reactions = new ArrayList<>();
    private String originalMessageId;
    private String messageRevision;
    /**
     * A non-null value is what marks the item as a system message; isSystemMessage checks only
     * this field.
     */
    private CdsSystemMessageType systemMessageType;
    /**
     * Starts at -1 and stays there until setSystemMessageScope is called.
     */
    private int systemMessageScope;

    // Meeting and call properties
    private String callId;
    private String callStartTime;
    private String callEndTime;
    private String callDuration;
    private String recordingName;
    private String recordingFileName;
    private String amsVideoUrl;
    private String amsTranscriptUrl;
    private String videoExportUrl;
    private String recordingDuration;

    // Metadata
    private String custodian;
    private CdsAttachmentType attachmentType;
    private String teamName;
    private String channelName;
    private InternetAddress teamAddress;
    private DateTime date;
    private DateTime documentCreatedDateTime;
    private DateTime documentLastModified;
    private DateTime deletedDateTime;
    private String failureDetail;
    private String failureMessage;
    private boolean deleted;
    private String messageRefId;
    private boolean isDuplicateItem;

    /**
     * Stays null until addEmbeddedAttachment or setEmbeddedAttachments runs, so callers of the
     * getter must handle null.
     */
    private List<Map.Entry<String, byte[]>> embeddedAttachments; // Pairs of file names and their file contents

    /**
     * Creating the two sets here means their getters return empty sets rather than null on a new
     * item.
     */
    public CdsItem() {
        parentMessageIds = new LinkedHashSet<>();
        systemMessageScope = -1;
        copilotLinks = new LinkedHashSet<>();
    }

    /**
     * When the class names a system message, the system message type is set too; a later class
     * that does not match leaves an earlier type in place, and a null class throws.
     */
    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
        if (isItemClassSystemMessage()) {
            setSystemMessageType(CdsSystemMessageType.SYSTEM_MESSAGE);
        }
    }

    /**
     * fileClass must be set first, because a switch on a null enum throws; for non-conversation
     * items fileLocation must also be non-null, and path, location name, custodian and item class
     * should be set before calling.
     */
    public void updateItemLocation() {
        switch (fileClass) {
            case CONVERSATION:
                this.location = CdsUtils.getFormattedConversationLocation(this);
                break;
            default:
                // The comparison ignores case, so any casing of this location string picks the
                // other formatter.
                if (fileLocation.equalsIgnoreCase("SharePoint")) {
                    this.location = CdsUtils.getFormattedSharePointLocation(path, custodian);
                } else {
                    this.location = CdsUtils.getFormattedExchangeLocation(path, locationName, custodian, itemClass);
                }
                break;
        }
    }

    /**Sets the Teams message type using the provided parent type*/
    public void setTeamsMessageTypeFromParent(CdsTeamsMessageType parentMessageType) {
        setTeamsMessageType(getTeamsMessageTypeFromParent(parentMessageType));
    }

    /**Retrieves the Teams message type using the provided parent type*/
    public CdsTeamsMessageType getTeamsMessageTypeFromParent(CdsTeamsMessageType parentMessageType) {
        // The checks run in a fixed order, so a system message keeps the system type whatever the
        // parent is, and only after that does the parent type decide.
        if (isSystemMessage()) return CdsTeamsMessageType.TEAMS_SYSTEM_MESSAGE;
        if (parentMessageType == CdsTeamsMessageType.COPILOT_CONVERSATION) {
            // The sender must be set for a parent of this type, or this call throws; a sender
            // address containing the fixed domain string gives an answer, and any other sender
            // gives a question.
            if (getSender().getAddress().toLowerCase().contains("@teams.microsoft.com")) {
                return CdsTeamsMessageType.COPILOT_ANSWER;
            } else {
                return CdsTeamsMessageType.COPILOT_QUESTION;
            }
        }
        if (parentMessageType == CdsTeamsMessageType.YAMMER_CONVERSATION) {
            // A null mime type throws here; any mime type other than the two listed gives the
            // plain message type.
            switch (getConversationMimeType()) {
                case YAMMER_QUESTION:
                    return CdsTeamsMessageType.YAMMER_QUESTION;
                case YAMMER_ANSWER:
                    return CdsTeamsMessageType.YAMMER_ANSWER;
                default:
                    return CdsTeamsMessageType.YAMMER_MESSAGE;
            }
        }
        if (parentMessageType == CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION) return CdsTeamsMessageType.TEAMS_CHANNEL_MESSAGE;
        // Every other parent type, including null, falls through to a chat message.
        return CdsTeamsMessageType.TEAMS_CHAT_MESSAGE;
    }

    public boolean isMsg() {
        // Accepts the extension with or without a leading dot; a null extension throws.
        return fileExtension.equalsIgnoreCase("msg") || fileExtension.equalsIgnoreCase(".msg");
    }

    public boolean isHtml() {
        return fileExtension.equalsIgnoreCase("html") || fileExtension.equalsIgnoreCase(".html");
    }

    public boolean isYammerItem() {
        // The comparison ignores case; a null message kind throws.
        return messageKind.equalsIgnoreCase("yammer");
    }

    public boolean isChannelItem() {
        // Any of the four values, in any casing, counts as a channel item, and a null type throws.
        return conversationType.equalsIgnoreCase("channel") || conversationType.equalsIgnoreCase("team")
                || conversationType.equalsIgnoreCase("topic") || conversationType.equalsIgnoreCase("space");
    }

    public boolean isCopilotItem() {
        // Lower-casing first means an item class with upper-case letters still matches the
        // lower-case prefix.
        return itemClass.toLowerCase().startsWith(COPILOT_ITEM_CLASS_PREFIX);
    }

    public boolean isCopilotConversation() {
        return teamsMessageType == CdsTeamsMessageType.COPILOT_CONVERSATION;
    }

    /** Checks if item is a {@link CdsTeamsMessageType#TEAMS_CONVERSATION_ONE}, {@link
     * CdsTeamsMessageType#TEAMS_CONVERSATION_MANY}, or {@link CdsTeamsMessageType#TEAMS_CHANNEL_CONVERSATION}*/
    public boolean isConversation() {
        // True only for the three conversation types, so messages inside a conversation return
        // false.
        return teamsMessageType == CdsTeamsMessageType.TEAMS_CONVERSATION_ONE || teamsMessageType ==
                CdsTeamsMessageType.TEAMS_CONVERSATION_MANY || teamsMessageType ==
                CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION;
    }

    public boolean isItemClassSystemMessage() {
        // Used by setItemClass, so a null item class throws here.
        return itemClass.equalsIgnoreCase("IPM.SkypeTeams.SystemMessage");
    }

    public boolean isMeetingOrCall() {
        return itemClass.equalsIgnoreCase("IPM.AppointmentSnapshot.SkypeTeams.Meeting") ||
                itemClass.equalsIgnoreCase("IPM.AppointmentSnapshot.SkypeTeams.Call");
    }

    /**Checks if an attachment is an ignorable attachment (ex: HTML MIME attachment)*/
    public boolean isIgnorableAttachment() {
        // For non-attachments the && stops before either regex runs; for attachments the immutable
        // id must be non-null, and the input path is read only when the first regex fails.
        return fileClass == CdsFileClassType.ATTACHMENT && (immutableId.matches(HTML_MIMEATT_EXTENSION_REGEX) ||
                inputPath.matches(MSG_CARD_ATTACHMENT));
    }

    public boolean isModernAttachment() {
        // An empty id means no modern parent; a null id throws, so the setter must be called
        // first.
        return !modernParentId.isEmpty(); // If not empty, it has a parent
    }

    @Override
    public CdsItem clone() {
        try {
            // super.clone copies every field by reference; the steps below replace the four
            // collections with new copies so adding to the clone does not change the original.
            CdsItem clone = (CdsItem)super.clone();
            clone.messageAttachmentPaths = new ArrayList<>();
            // A null source collection leaves the clone with an empty one, so the clone never has
            // null in these four fields.
            if (messageAttachmentPaths != null) clone.messageAttachmentPaths.addAll(messageAttachmentPaths);
            clone.reactions = new ArrayList<>();
            if (reactions != null) clone.reactions.addAll(reactions);
            clone.parentMessageIds = new LinkedHashSet<>();
            if (parentMessageIds != null)clone.parentMessageIds.addAll(parentMessageIds);
            clone.copilotLinks = new LinkedHashSet<>();
            if (copilotLinks != null)clone.copilotLinks.addAll(copilotLinks);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public String getLocation() {
        // When the location ends with the subject line, file separators inside the subject line are encoded
        String adjustedLocation = location;
        // The stored location is not changed; only the returned string has the separators inside
        // its trailing subject part replaced, and a location that does not end with the subject
        // comes back as stored.
        if (subjectLine!=null && !subjectLine.isEmpty() && location!=null && location.endsWith(subjectLine)) {
            // The prefix keeps its own separators, so only the subject portion is encoded; for
            // example a subject of length 5 at the end of a 20-character location leaves the first
            // 15 characters as they were.
            String locationPrefix = location.substring(0, location.length()-subjectLine.length());
            adjustedLocation = locationPrefix + subjectLine.replace(LoadfileItem.FS, LoadfileItem.INTERNALLY_ENCODED_FS);
        }
        return adjustedLocation;
    }

    /**
     * Sets the item location from a parent and its children, joined with "/" and with file separators
     * inside each child encoded.
     * @param parent The parent directory
     * @param children Any files/subdirectories of the parent
     */
    public void setLocation(String parent, String... children) {
        // The parent is used as given and only each child is encoded; calling with "Inbox", "A"
        // and "B" gives "Inbox/A/B" with A and B run through encodeFs, and with no children the
        // location is just the parent.
        StringBuilder locationBuilder = new StringBuilder(parent);
        for (String child : children) {
            locationBuilder.append("/").append(LoadfileItem.encodeFs(child));
        }
        this.location = locationBuilder.toString();
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setCopilotLinks(Set<String> copilotLinks) {
        // Stores the given set itself, which may be null, replacing the empty set made by the
        // constructor.
        this.copilotLinks = copilotLinks;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setImmutableId(String immutableId) {
        this.immutableId = immutableId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNativeExportPath(String nativeExportPath) {
        this.nativeExportPath = nativeExportPath;
    }

    public void setFileClass(CdsFileClassType fileClass) {
        this.fileClass = fileClass;
    }

    public void setModernParentId(String modernParentId) {
        this.modernParentId = modernParentId;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void setSubjectLine(String subjectLine) {
        this.subjectLine = subjectLine;
    }

    public void setTeamsMessageType(CdsTeamsMessageType teamsMessageType) {
        this.teamsMessageType = teamsMessageType;
    }

    /** Updates copilotApplicationType based on the ItemClass*/
    public void updateCopilotApplication() {
        // A null or unknown result from the item class ends up as UNKNOWN with a warning, through
        // the setter below.
        setCopilotApplication(CdsCopilotApplication.fromItemClass(itemClass));
    }

    public void setCopilotApplication(CdsCopilotApplication copilotApplication) {
        // Null is replaced, so the getter does not return null once this setter has run.
        if (copilotApplication == null) {
            copilotApplication = CdsCopilotApplication.UNKNOWN;
        }
        this.copilotApplication = copilotApplication;
        // Also warns when UNKNOWN is passed in directly, and the message includes the current item
        // class.
        if (copilotApplication == CdsCopilotApplication.UNKNOWN) {
            LOGGER.warn("Found new Copilot type " + itemClass);
        }
    }

    public void setSender(InternetAddress sender) {
        this.sender = sender;
        // Replacing the sender removes the new one from recipients but does not put the old sender
        // back.
        if (recipients != null && sender != null) recipients.remove(sender); // Need this null check here in case sender gets loaded in before recipients
    }

    public void formatAndSetConversationId(String conversationId) {
        // The raw id goes through the CdsUtils formatter before it is stored; setConversationId
        // stores a value unchanged.
        setConversationId(CdsUtils.getFormattedConversationId(conversationId));
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSystemMessageId(String systemMessageId) {
        this.systemMessageId = systemMessageId;
    }

    public void setClientMessageId(String clientMessageId) {
        this.clientMessageId = clientMessageId;
    }

    public void setParentConversationId(String parentConversationId) {
        this.parentConversationId = parentConversationId;
    }

    public void setParentMessageIds(Set<String> parentMessageIds) {
        this.parentMessageIds = parentMessageIds;
    }

    public void setMessageAttachmentPaths(List<String> messageAttachmentPaths) {
        this.messageAttachmentPaths = messageAttachmentPaths;
    }

    public void setConversationMimeType(CdsConversationMimeType conversationMimeType) {
        this.conversationMimeType = conversationMimeType;
    }

    public void setConversationSource(CdsConversationSource conversationSource) {
        this.conversationSource = conversationSource;
    }

    public void setReactions(List<CdsConversationReaction> reactions) {
        this.reactions = reactions;
    }

    public void setOriginalMessageId(String originalMessageId) {
        this.originalMessageId = originalMessageId;
    }

    public boolean isSystemMessage() {
        // Depends only on the type field, so an item whose class is not the system class still
        // counts when a type was set directly.
        return systemMessageType != null;
    }

    public void setSystemMessageType(CdsSystemMessageType systemMessageType) {
        this.systemMessageType = systemMessageType;
    }

    public void setSystemMessageScope(int systemMessageScope) {
        this.systemMessageScope = systemMessageScope;
    }

    public void setMessageRevision(String messageRevision) {
        this.messageRevision = messageRevision;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallStartTime(String callStartTime) {
        this.callStartTime = callStartTime;
    }

    public void setCallEndTime(String callEndTime) {
        this.callEndTime = callEndTime;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public void setRecordingFileName(String recordingFileName) {
        this.recordingFileName = recordingFileName;
    }

    public void setAmsVideoUrl(String amsVideoUrl) {
        this.amsVideoUrl = amsVideoUrl;
    }

    public void setAmsTranscriptUrl(String amsTranscriptUrl) {
        this.amsTranscriptUrl = amsTranscriptUrl;
    }

    public void setVideoExportUrl(String videoExportUrl) {
        this.videoExportUrl = videoExportUrl;
    }

    public void setRecordingDuration(String recordingDuration) {
        this.recordingDuration = recordingDuration;
    }

    public void setCustodian(String custodian) {
        this.custodian = custodian;
    }

    public void setAttachmentType(CdsAttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getPrintableDate() {
        // Returns the placeholder text when no date is set; otherwise the same instant is shown in
        // UTC using the Joda default string format.
        if (date == null) return "[N/A]";
        return date.withZone(DateTimeZone.UTC).toString();
    }

    public void setDate(String date) {
        // The string overloads parse with CdsUtils.parseDateFromLoadFile and then store the result
        // through the DateTime overload.
        setDate(CdsUtils.parseDateFromLoadFile(date));
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setDocumentCreatedDateTime(String date) {
        setDocumentCreatedDateTime(CdsUtils.parseDateFromLoadFile(date));
    }

    public void setDocumentCreatedDateTime(DateTime documentCreatedDateTime) {
        this.documentCreatedDateTime = documentCreatedDateTime;
    }

    public void setDocumentLastModified(String date) {
        setDocumentLastModified(CdsUtils.parseDateFromLoadFile(date));
    }

    public void setDocumentLastModified(DateTime documentLastModified) {
        this.documentLastModified = documentLastModified;
    }

    public void setDeletedDateTime(DateTime deletedDateTime) {
        this.deletedDateTime = deletedDateTime;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setTeamAndChannelName(String teamName, String channelName) {
        setTeamName(teamName);
        setChannelName(channelName);
        // Runs after both names are stored so the comparison sees the new pair.
        updateChannelNameIfGeneral();
    }

    public void updateChannelNameIfGeneral() {
        // If team name and channel name are identical...
        if (teamName != null && teamName.equalsIgnoreCase(channelName)) {
            // ...the channel name must be "General"
            setChannelName("General");
        }
    }

    public Set<InternetAddress> getParticipants() {
        // Built fresh on each call with the sender first, then recipients in their order, so
        // changing the result does not change the item.
        LinkedHashSet<InternetAddress> participants = new LinkedHashSet<>();
        if (sender != null) participants.add(sender);
        if (recipients != null) participants.addAll(recipients);
        // System event addresses are removed after merging, so they are dropped whether they came
        // in as sender or recipient.
        participants.removeAll(AddressUtils.getSystemEventAddresses());
        return participants;
    }

    public void setRecipients(Set<InternetAddress> recipients) {
        // Copies into a new set so that removing the sender does not change the caller's set; a
        // null argument gives an empty set.
        this.recipients = new LinkedHashSet<>();
        if (recipients != null) this.recipients.addAll(recipients);
        if (sender != null) this.recipients.remove(sender); // Need this null check here in case recipients gets loaded in before sender
    }

    public int getNonSystemParticipantsCount() {
        // Counts sender plus recipients after system event addresses are removed.
        return getParticipants().size();
    }

    public int getNonSystemRecipientsCount() {
        // For example sender A with recipients B and a system address gives participants A and B,
        // and removing A leaves a count of 1.
        Set<InternetAddress> evenRecipients = new HashSet<>(getParticipants());
        if (sender != null) evenRecipients.remove(sender); // Remove the sender since they are not a "recipient"
        return evenRecipients.size();
    }

    public void setTeamAddress(InternetAddress teamAddress) {
        this.teamAddress = teamAddress;
    }

    public void addEmbeddedAttachment(String filename, byte[] content) {
        // Creates the list on first use; each entry keeps the given byte array itself, not a copy.
        if (embeddedAttachments == null) embeddedAttachments = new ArrayList<>();
        Map.Entry<String, byte[]> attachment = new AbstractMap.SimpleEntry<>(filename, content);
        embeddedAttachments.add(attachment);
    }

    public void setEmbeddedAttachments(List<Map.Entry<String, byte[]>> embeddedAttachments) {
        this.embeddedAttachments = embeddedAttachments;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getInternetMessageId() {
        return internetMessageId;
    }

    public void setInternetMessageId(String internetMessageId) {
        this.internetMessageId = internetMessageId;
    }

    public String getMessageRefId() {
        return messageRefId;
    }

    public void setMessageRefId(String messageRefId) {
        this.messageRefId = messageRefId;
    }

    public boolean isDuplicateItem() {
        return isDuplicateItem;
    }

    public void setDuplicateItem(boolean duplicateItem) {
        isDuplicateItem = duplicateItem;
    }

    public CdsFileClassType getFileClass() {
        return fileClass;
    }

    public String getItemClass() {
        return itemClass;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getImmutableId() {
        return immutableId;
    }

    public String getFamilyId() {
    	return familyId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getPath() {
        return path;
    }

    public String getNativeExportPath() {
        return nativeExportPath;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getModernParentId() {
        return modernParentId;
    }

    public String getInputPath() {
    	return inputPath;
    }

    public String getSubjectLine() {
        return subjectLine;
    }

    public CdsTeamsMessageType getTeamsMessageType() {
        return teamsMessageType;
    }

    public CdsCopilotApplication getCopilotApplication() {
        return copilotApplication;
    }

    public Set<String> getCopilotLinks() { return copilotLinks; }

    public InternetAddress getSender() {
        return sender;
    }

    public Set<InternetAddress> getRecipients() {
        return recipients;
    }

    public String getMessageKind() {
        return messageKind;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationType() {
        return conversationType;
    }

    public String getContent() {
        return content;
    }

    public String getSystemMessageId() {
        return systemMessageId;
    }

    public String getClientMessageId() {
        return clientMessageId;
    }

    public String getParentConversationId() {
        return parentConversationId;
    }

    public Set<String> getParentMessageIds() {
        return parentMessageIds;
    }

    public List<String> getMessageAttachmentPaths() {
        return messageAttachmentPaths;
    }

    public CdsConversationMimeType getConversationMimeType() {
        return conversationMimeType;
    }

    public CdsConversationSource getConversationSource() {
        return conversationSource;
    }

    public List<CdsConversationReaction> getReactions() {
        return reactions;
    }

    public String getOriginalMessageId() {
        return originalMessageId;
    }

    public String getMessageRevision() {
        return messageRevision;
    }

    public CdsSystemMessageType getSystemMessageType() {
        return systemMessageType;
    }

    public int getSystemMessageScope() {
        return systemMessageScope;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallStartTime() {
        return callStartTime;
    }

    public String getCallEndTime() {
        return callEndTime;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getRecordingName() {
        return recordingName;
    }

    public String getRecordingFileName() {
        return recordingFileName;
    }

    public String getAmsVideoUrl() {
        return amsVideoUrl;
    }

    public String getAmsTranscriptUrl() {
        return amsTranscriptUrl;
    }

    public String getVideoExportUrl() {
        return videoExportUrl;
    }

    public String getRecordingDuration() {
        return recordingDuration;
    }

    public String getCustodian() {
        return custodian;
    }

    public CdsAttachmentType getAttachmentType() {
        return attachmentType;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getChannelName() {
        return channelName;
    }

    public InternetAddress getTeamAddress() {
        return teamAddress;
    }

    public DateTime getDate() {
        return date;
    }

    public DateTime getDocumentCreatedDateTime() {
        return documentCreatedDateTime;
    }

    public DateTime getDocumentLastModified() {
        return documentLastModified;
    }

    public DateTime getDeletedDateTime() {
        return deletedDateTime;
    }

    public String getFailureDetail() {
        return failureDetail;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public List<Map.Entry<String, byte[]>> getEmbeddedAttachments() {
        return embeddedAttachments;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setMessageKind(String messageKind) {
        this.messageKind = messageKind;
    }

    public void setConversationType(String conversationType) {
        this.conversationType = conversationType;
    }

    public void setFailureDetail(String failureDetail) {
        this.failureDetail = failureDetail;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
