package com.ralravia.automate.workflow.core.utils.cds;

import au.com.bytecode.opencsv.CSVReader;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiPropertyCollection;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadFileField;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Utilities used by the CDS Workflows.
 *
 */
public class CdsUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsUtils.class);

    /**
     * Constructs a new {@link CSVReader} instance.
     * 
     * @param inputStream InputStream of the load file to read
     * @return a new {@link CSVReader} instance with the specified arguments
     * @throws IOException if an I/O error occurs while constructing CSVReader
     */
    public static CSVReader buildCsvReader(InputStream inputStream) throws IOException {
    	
    	// Comma-separated fields with double-quote quoting. The escape character is the NUL char,
    	// so a backslash in a field is kept as literal data rather than treated as an escape.
    	final char defaultSeperator = ',';
		final char defaultQuote = '"';
		final char nullCharacter = '\0';
		
    	// Encoding is detected from the stream before parsing, so the reader sees decoded text
    	// whatever the file's encoding.
    	Reader unicodeReader = FileUtils.readFileWithAutoDetectEncoding(inputStream);
    	return new CSVReader(unicodeReader, defaultSeperator, defaultQuote, nullCharacter);
    }
    
    /**
     * Split a windows or posix path.
     * 
     * @param fileName the path string to split
     * @return the split elements, or the original path as a single element
     */
    public static List<String> getPathSplit(String fileName) {
        // The character class holds the platform separator, '/' and a backslash, so Windows and
        // POSIX paths split alike on either. On Windows the separator is itself a backslash inside
        // the class, which still parses. Consecutive separators give empty elements, e.g. "a//b"
        // gives [a, , b]; trailing empties are dropped by String.split. The returned list is
        // immutable.
        return List.of(
            fileName.split("[" + File.separator + "/\\\\]")
        );
    }

    /**
     * Builds a Map of metadata field names and values which are set on {@link Item}s of CDS-sourced data.
     * Also includes initialValues if set. Subject Line is automatically generated as Custodian followed
     * by a friendly rendering of the Content Type, eg: "Alex Example sent a message".
     * 
     * @param item current item being processed
     * @param initialValues an existing set of custom value to be included
     * @return the current or modified Map of metadata values
     */
    public static Map<String, String> buildItemFieldValues(CdsItem item, Map<String, String> initialValues) {
        Map<String, String> itemFieldValues = new HashMap<String, String>();

        // initialize with existing field values:
        if (initialValues != null) {
            itemFieldValues.putAll(initialValues);
        }

        // Entries built from the item go in after the initial values, so any key present in both
        // takes the value from the item.
        itemFieldValues.putAll(buildItemFieldValues(item));

        return itemFieldValues;
    }

    /**
     * Builds a Map of metadata field names and values for given {@link Item}.
     * 
     * @param item Current {@link CdsItem} to write metadata for
     * @return Map of metadata keys and values
     */
    public static Map<String, String> buildItemFieldValues(CdsItem item) {
        Map<String, String> itemFieldValues = new HashMap<String, String>();

        // The subject line is regenerated and stored on the item before any field is read, so the
        // SUBJECT_LINE values written below come from the generated line, not from the raw item
        // value. This call mutates the item.
        item.setSubjectLine(generateNormalizedSubjectLine(item));

        itemFieldValues.put(CdsCustomMetadata.CDS_FILE_TYPE.toString(), String.valueOf(item.getTeamsMessageType()));

        if (item.getDate() != null) {
            itemFieldValues.put(CdsCustomMetadata.ITEM_DATE.toString(), String.valueOf(item.getDate()));
        }

        if (item.getDocumentCreatedDateTime() != null) {
            itemFieldValues.put(CdsCustomMetadata.CREATED_DATE_TIME.toString(), String.valueOf(item.getDocumentCreatedDateTime()));
        }

        if (item.getDocumentLastModified() != null) {
            itemFieldValues.put(CdsCustomMetadata.LAST_MODIFIED_DATE_TIME.toString(), String.valueOf(item.getDocumentLastModified()));
        }

        CdsConversationMimeType mimeType = item.getConversationMimeType();
        if (mimeType != null) {
            // Conversation id is written twice, under CONVERSATION_ID and CHAT_ID, with the same
            // value.
            itemFieldValues.put(CdsCustomMetadata.MIME_TYPE.toString(), item.getConversationMimeType().getMimeType());
            itemFieldValues.put(CdsCustomMetadata.CONVERSATION_ID.toString(), item.getConversationId());
            itemFieldValues.put(CdsCustomMetadata.CHAT_ID.toString(), item.getConversationId());
            itemFieldValues.put(CdsCustomMetadata.SUBJECT_LINE.toString(), item.getSubjectLine());
            
            // Channel conversations and channel messages get no participant count. Other items get
            // one only when the count is positive, so a zero count leaves the field absent rather
            // than writing "0".
            if (mimeType != CdsConversationMimeType.CHANNEL_CONVERSATION && mimeType != CdsConversationMimeType.CHANNEL_MESSAGE) {
                int participantsCount = item.getNonSystemParticipantsCount();

                if (participantsCount > 0) {
                    itemFieldValues.put(CdsCustomMetadata.NUMBER_OF_PARTICIPANTS.toString(), String.valueOf(participantsCount));
                }
            }

            if (item.getCopilotApplication() != null) {
                itemFieldValues.put(CdsCustomMetadata.COPILOT_APPLICATION.toString(), item.getCopilotApplication().toString());
            }

            if (mimeType == CdsConversationMimeType.CHAT_CONVERSATION || mimeType == CdsConversationMimeType.YAMMER_CONVERSATION) {
                itemFieldValues.put(CdsCustomMetadata.COMMUNICATION_PARTICIPANTS.toString(), AddressUtils.render(item.getParticipants()));
            }

            // Every field in this block depends on the item being a chat message. Non-message mime
            // types skip sender, recipients, call and recording fields entirely.
            if (mimeType.isChatMessage()) {
                // from should always be the sender of the message and to should be everyone else
                itemFieldValues.put(CdsCustomMetadata.FROM.toString(), AddressUtils.render(item.getSender()));
                itemFieldValues.put(CdsCustomMetadata.TO.toString(), AddressUtils.render(item.getRecipients()));

                if (mimeType != CdsConversationMimeType.CHANNEL_MESSAGE) {
                    itemFieldValues.put(CdsCustomMetadata.CHAT_PARTICIPANTS.toString(), AddressUtils.render(item.getParticipants()));
                }
                
                if (item.getDate() != null) {
                    itemFieldValues.put(CdsCustomMetadata.COMMUNICATION_DATE.toString(), item.getDate().toString());
                } else {
                    LOGGER.info("Item " + item + " does not have date" );
                }
                itemFieldValues.put(CdsCustomMetadata.SENDER.toString(), AddressUtils.render(item.getSender()));
                itemFieldValues.put(CdsCustomMetadata.MESSAGE_ID.toString(), item.getClientMessageId());

                CdsTeamsMessageType teamsMessageType = item.getTeamsMessageType();

                // Call items carry either a start time, when the system message is CALL_STARTED,
                // or an end time and duration otherwise. They never carry both.
                if (teamsMessageType.isCall()) {
                    itemFieldValues.put(CdsCustomMetadata.CALL_ID.toString(), item.getCallId());

                    if (item.getSystemMessageType() == CdsSystemMessageType.CALL_STARTED) {
                        itemFieldValues.put(CdsCustomMetadata.CALL_START_TIME.toString(), item.getCallStartTime());
                    }
                    else {
                        itemFieldValues.put(CdsCustomMetadata.CALL_END_TIME.toString(), item.getCallEndTime());
                        itemFieldValues.put(CdsCustomMetadata.CALL_DURATION.toString(), item.getCallDuration());
                    }
                }

                if (teamsMessageType == CdsTeamsMessageType.TEAMS_VIDEO_RECORDING) {
                    itemFieldValues.put(CdsCustomMetadata.CALL_ID.toString(), item.getCallId());
                    itemFieldValues.put(CdsCustomMetadata.RECORDING_URL.toString(), item.getAmsVideoUrl());
                    itemFieldValues.put(CdsCustomMetadata.RECORDING_EXPORT_URL.toString(), item.getVideoExportUrl());
                    itemFieldValues.put(CdsCustomMetadata.RECORDING_DURATION.toString(), item.getRecordingDuration());
                    itemFieldValues.put(CdsCustomMetadata.RECORDING_NAME.toString(), item.getRecordingName());
                    itemFieldValues.put(CdsCustomMetadata.RECORDING_FILE_NAME.toString(), item.getRecordingFileName());
                }

                if (teamsMessageType == CdsTeamsMessageType.TEAMS_TRANSCRIPT) {
                    itemFieldValues.put(CdsCustomMetadata.CALL_ID.toString(), item.getCallId());
                    itemFieldValues.put(CdsCustomMetadata.TRANSCRIPT_URL.toString(), item.getAmsTranscriptUrl());
                }

                if (mimeType == CdsConversationMimeType.CHAT_MESSAGE || mimeType == CdsConversationMimeType.CHANNEL_MESSAGE || mimeType == CdsConversationMimeType.SYSTEM_MESSAGE) {
                    itemFieldValues.put(CdsCustomMetadata.SYSTEM_MESSAGE_ID.toString(), item.getSystemMessageId());
                    itemFieldValues.put(CdsCustomMetadata.MESSAGE_REVISION.toString(), item.getMessageRevision());
                    
                    if (item.getOriginalMessageId() != null) {
                        itemFieldValues.put(CdsCustomMetadata.ORIGINAL_MESSAGE_ID.toString(), item.getOriginalMessageId());
                    }
                } 

                // FLAG_DELETED is set either by a deleted timestamp or by the isDeleted flag.
                // Either one alone is enough, and setting it twice is harmless.
                if (item.getDeletedDateTime() != null) {
                    itemFieldValues.put(CdsCustomMetadata.DELETED_DATE_TIME.toString(), item.getDeletedDateTime().toString());
                    itemFieldValues.put(CdsCustomMetadata.FLAG_DELETED.toString(), "true");
                }

                if (item.isDeleted()) {
                    itemFieldValues.put(CdsCustomMetadata.FLAG_DELETED.toString(), "true");
                }

                // Whitespace-only parent ids count as absent. Message references are only written
                // when a parent conversation exists.
                if (item.getParentConversationId() != null && item.getParentConversationId().trim().length() > 0) {
                    itemFieldValues.put(CdsCustomMetadata.CONVERSATION_REFERENCE.toString(), item.getParentConversationId());
                    
                    if (item.getParentMessageIds().size() > 0) {
                        itemFieldValues.put(CdsCustomMetadata.MESSAGE_REFERENCES.toString(), String.join(", ", item.getParentMessageIds()));
                    }
                }
            }

            if (mimeType == CdsConversationMimeType.REACTION) {
                itemFieldValues.put(CdsCustomMetadata.REACTION_TYPE.toString(), item.getContent());
            }
        }

        // Reaction items are excluded even when their file class is ATTACHMENT, so they never
        // receive an attachment type.
        if (item.getFileClass() == CdsFileClassType.ATTACHMENT && !(item.getTeamsMessageType() == CdsTeamsMessageType.EMAIL_REACTION || item.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CHAT_REACTION)) {
            itemFieldValues.put(CdsCustomMetadata.ATTACHMENT_TYPE.toString(), String.valueOf(item.getAttachmentType()));
        }

        if (item.getFileClass() == CdsFileClassType.EMAIL) {
            // Only emails outside any conversation get sender, subject and participant count here.
            // Conversation emails already received these in the mime-type block.
            if (item.getConversationMimeType() == null) {
                int participantsCount = item.getNonSystemParticipantsCount();

                if (participantsCount > 0) {
                    itemFieldValues.put(CdsCustomMetadata.NUMBER_OF_PARTICIPANTS.toString(), String.valueOf(participantsCount));
                }
    
                itemFieldValues.put(CdsCustomMetadata.SENDER.toString(), AddressUtils.render(item.getSender()));
                itemFieldValues.put(CdsCustomMetadata.SUBJECT_LINE.toString(), item.getSubjectLine());
            }
        }
        
        // Both null and empty failure text leave the field out.
        if ((item.getFailureMessage() != null && !item.getFailureMessage().isEmpty())) {
            itemFieldValues.put(CdsCustomMetadata.FAILURE_MESSAGE.toString(), item.getFailureMessage());
        }

        if ((item.getFailureDetail() != null && !item.getFailureDetail().isEmpty())) {
            itemFieldValues.put(CdsCustomMetadata.FAILURE_DETAIL.toString(), item.getFailureDetail());
        }
                        
        return itemFieldValues;
    }

    /**
     * Sets missing loadfile field related to sub-families, if fields are present on loadfile.
     * 
     * @param loadFileFieldMap Map of loadfile fields
     * @param original map to read values from which are to be set on the update
     * @param update map to write values from the original if missing
     */
    public static void setMissingLoadfileFieldValues(Map<String, LoadFileField> loadFileFieldMap, Map<String, String> original, Map<String, String> update) {
        // Copies only keys that are marked as load-file fields and are absent from update. Values
        // already in update are never overwritten, and null original values are skipped.
        for (String fieldName : original.keySet()) {
            LoadFileField loadFileField = loadFileFieldMap.get(fieldName);

            if (loadFileField != null && loadFileField.isLoadFileField()) {
                if (!update.containsKey(fieldName)) {
                    String originalValue = original.get(fieldName);

                    if (originalValue != null) {
                        update.put(fieldName, originalValue);
                    }
                }
            }
        }
    }

    /**
     * Identify the card attachment generated by Copilot that contains summary of the conversation
     * 
     * @param mapiAttachment the attachment to check
     * @return true if the attachment is the summary card
     */
    public static boolean isCopilotCardAttachment(MapiAttachment mapiAttachment) {
        return isCopilotCardAttachment(mapiAttachment.getProperties());
    }

    /**
     * Identify the card attachment generated by Copilot that contains summary of the conversation
     * 
     * @param propertyCollection the attachment properties to check
     * @return true if the attachment is the summary card
     */
    public static boolean isCopilotCardAttachment(MapiPropertyCollection propertyCollection) {
        // The numeric argument is a MAPI property tag. The attachment is a summary card only when
        // that property exists and its string form starts with the given prefix.
        MapiProperty cardPropId = propertyCollection.get_Item(923926559L);
        return cardPropId != null && cardPropId.toString().startsWith("SystemGeneratedCardAttachment");
    }

    /**
     * Given a {@link CdsItem}, create a formatted conversation location string
     * @param cdsItem CdsItem which is currently being processed
     * @return formatted conversation location
     */
    public static String getFormattedConversationLocation(CdsItem cdsItem) {
        return getFormattedConversationLocation(cdsItem.getLocationName(), cdsItem.getMessageKind(), cdsItem.getTeamName(), cdsItem.getChannelName());
    }

    /**
     * Given a {@link CdsConversation}, create a formatted conversation location string
     * @param locationName the custodian or the user to whom the conversation belongs to
     * @param cdsConversation CdsConversation current conversation being processed
     * @return formatted conversation location
     */
    public static String getFormattedConversationLocation(String locationName, CdsConversation cdsConversation) {
        return getFormattedConversationLocation(locationName, cdsConversation.getMessageKind(), cdsConversation.getTeamName(), cdsConversation.getChannelName());
    }

    
    /**
     * Given the conversation locationName
     *      (the custodian or the user to whom the conversation belongs to),
     *      messageKind (chat, channel etc,),
     *      teamName (if present)
     *      channelName (if present)
     * From these generate folder location path
     * @param locationName the custodian or the user to whom the conversation belongs to
     * @param messageKind chat, channel etc
     * @param teamName (if present)
     * @param channelName (if present)
     * @return formatted conversation location path
     */
    public static String getFormattedConversationLocation(String locationName, String messageKind, String teamName, String channelName) {
        // messageKind must not be null. The Yammer check is case-insensitive and comes before the
        // team check, so a Yammer item goes under Users even when it has a team name.
        if (messageKind.equalsIgnoreCase("yammer"))
            return "Users/" + locationName.toLowerCase() + "/Yammer Conversations";
        else if (teamName != null && !teamName.trim().equals(""))
        {
            String _channelName = channelName;
            // A channel whose name equals its team name is shown as "General", e.g. team "Sales"
            // with channel "Sales" gives "Teams/Sales/Channels/General".
            if (teamName.equals(channelName))
                _channelName = "General";

            return "Teams/" + teamName + "/Channels/" + _channelName;
        }
        else
            return "Users/" + locationName.toLowerCase() + "/Chats";
    }

    /**
     *
     * @param compoundPath slash-separated path of the item, e.g.
     *                     "Exchange Online/Mailbox/Top of Information Store/Inbox/Folder/file.txt"
     *                     "Exchange Online/Example Team/SharePoint/Example Team/Folder/document.docx"
     *                     "Exchange Online/Example Team/Example Team/document.docx"
     * @param locationName name of the mailbox the item belongs to
     * @param custodian custodian of the item
     * @param itemClass item class of the item
     *
     * @return formatted folder path
     */
    public static String getFormattedExchangeLocation(String compoundPath, String locationName, String custodian, String itemClass) {
        // Splits the path on '/' and expects at least two segments, because pathSplit[1] is read
        // directly. The comparisons on locationName and itemClass also require both to be
        // non-null.
        String[] pathSplit = compoundPath.split("/");

        if (!locationName.equalsIgnoreCase(custodian)) {
            String teamName = locationName.split("@")[0];
            if (itemClass.equalsIgnoreCase("IPM.Appointment")) {
                // Appointments drop the first three segments. With "A/B/C/D/e.ics", only "D/e.ics"
                // follows "Calendars/".
                String[] pathArray = Arrays.copyOfRange(pathSplit, 3, pathSplit.length);
                return "Teams/" + teamName + "/Calendars/" + String.join("/", pathArray);
            }
            if (pathSplit[1].equalsIgnoreCase("Top of Information Store")) {
                String[] pathArray = Arrays.copyOfRange(pathSplit, 2, pathSplit.length);
                return "Teams/" + teamName + "/Exchange Online/Mailbox/" + String.join("/", pathArray);
            } else {
                String[] pathArray = Arrays.copyOfRange(pathSplit, 1, pathSplit.length);
                return "Teams/" + teamName + "/SharePoint/" + String.join("/", pathArray);
            }
        } else {
            // The user folder is the lower-cased first path segment, not the custodian value.
            String user = pathSplit[0].toLowerCase();
            if (itemClass.equalsIgnoreCase("IPM.Appointment")) {
                String[] pathArray = Arrays.copyOfRange(pathSplit, 3, pathSplit.length);
                return "Users/" + user + "/Calendars/" + String.join("/", pathArray);
            }
            if (pathSplit[1].equalsIgnoreCase("Top of Information Store")) {
                String[] pathArray = Arrays.copyOfRange(pathSplit, 2, pathSplit.length);
                return "Users/" + user + "/Exchange Online/Mailbox/" + String.join("/", pathArray);
            } else {
                String[] pathArray = Arrays.copyOfRange(pathSplit, 1, pathSplit.length);
                return "Users/" + user + "/Exchange Online/" + String.join("/", pathArray);
            }
        }

    }

    /**
     * @param compoundPath SharePoint or OneDrive URL of the item, either a personal site
     *                     (".../personal/..."), a team site (".../sites/..."), a group site
     *                     (".../groups/...") or a "_layouts/15/Doc.aspx" document link
     * @param custodian custodian of the item, used for personal sites if present
     *
     * @return formatted folder path
     */
    public static String getFormattedSharePointLocation(String compoundPath, String custodian) {
        // Every '?' is removed before parsing. The query text is not cut off; it stays joined to
        // the path.
        compoundPath = compoundPath.replace("?", "");

        int docAspxIndex = compoundPath.indexOf("_layouts/15/Doc.aspx");
        if (docAspxIndex != -1) {
            // A Doc.aspx link is rewritten to "<site>/Documents/<last segment>". This keeps the
            // site prefix so the root search below still finds it.
            String updatePath = compoundPath.substring(0, docAspxIndex) + "Documents" + compoundPath.substring(compoundPath.lastIndexOf("/"));
            compoundPath = updatePath;
        }
        try {
            URL url = new URL(compoundPath);
            // The path with its leading '/' dropped is kept for the fallback root case.
            String urlPath = url.getPath().trim().substring(1);

            String[] urlSplits = url.getPath().substring(1).split("/");

            int rootIndex = 0;
            int subjectIndex = 0;
            boolean isShareUrl = false;
            for (int i = 0; i < urlSplits.length; i++) {
                // A first path segment starting with ':' marks a share link, and a share link
                // forces the custodian to be derived from the URL.
                if (i == 0 && urlSplits[0].startsWith(":"))
                    isShareUrl = true;
                if (urlSplits[i].equalsIgnoreCase("personal") ||
                        urlSplits[i].equalsIgnoreCase("sites") ||
                        urlSplits[i].equalsIgnoreCase("groups")) {
                    rootIndex = i;
                    subjectIndex = i + 1;
                    break;

                }
            }

            // If no root keyword is found, rootIndex stays 0, and segment 0 is checked against the
            // same keywords. That falls through to the "Root" branch.
            if (urlSplits[rootIndex].equalsIgnoreCase("personal")) {
                String[] pathArray = Arrays.copyOfRange(urlSplits, rootIndex + 2, urlSplits.length);
                if (custodian == null || custodian.trim().equals("") || isShareUrl) {
                    String host = url.getHost();
                    // Assumes a host like "tenant-my.sharepoint.com". indexOf returns -1
                    // otherwise, substring throws, and the catch below returns the modified URL
                    // string instead.
                    String domain = host.substring(0, host.indexOf("-my.sharepoint.com"));

                    String _custodian = urlSplits[subjectIndex];
                    // Rebuilds an address from the personal-site segment, e.g.
                    // "alex_example_tenant" with domain "tenant" gives "alex_example@tenant", then
                    // "alex.example@tenant". Every remaining underscore becomes a dot.
                    _custodian = _custodian.replace("_" + domain, "@" + domain);
                    _custodian = _custodian.replace("_", ".");
                    return "Users/" + _custodian + "/SharePoint/" + String.join("/", pathArray);
                } else {
                    return "Users/" + custodian.toLowerCase() + "/SharePoint/" + String.join("/", pathArray);
                }

            }
            if (urlSplits[rootIndex].equalsIgnoreCase("sites")) {
                String[] pathArray = Arrays.copyOfRange(urlSplits, rootIndex + 2, urlSplits.length);
                return "Teams/" + urlSplits[subjectIndex] + "/SharePoint/" + String.join("/", pathArray);
            } else if (urlSplits[rootIndex].equalsIgnoreCase("groups")) {
                // Group sites keep the group segment in the path, since only the root keyword is
                // dropped.
                String[] pathArray = Arrays.copyOfRange(urlSplits, rootIndex + 1, urlSplits.length);
                return "Group SharePoint Sites/" + String.join("/", pathArray);
            } else {
                return "Group SharePoint Sites/Root/" + urlPath;
            }
        } catch (Exception e) {
            return compoundPath;
        }
    }
    
    /**
     * Invokes close or dispose flavor of the used MapiMessage class.
     * @param mapiMessage the message to close
     */
    public static void closeMapiMessage(MapiMessage mapiMessage) {
        if (mapiMessage != null) {
            try {
                mapiMessage.close();
            } catch (NoSuchMethodError e) {
                mapiMessage.dispose();
            }
        }
    }

    /**
     * Loads through reflection so whichever of load or fromStream the Aspose library on the
     * classpath provides is used. Returns null when neither works. The stream may already be
     * partly consumed if the first call failed midway.
     */
    public static MapiMessage loadEmail(InputStream is) {
        try {
            java.lang.reflect.Method loadMethod = MapiMessage.class.getMethod("load", InputStream.class);
            return (MapiMessage)loadMethod.invoke(null, is);
        } catch (Throwable t) {
            try {
                java.lang.reflect.Method fromStreamMethod = MapiMessage.class.getMethod("fromStream", InputStream.class);
                return (MapiMessage)fromStreamMethod.invoke(null, is);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Same reflective load as loadEmail, applied to MailMessage. It also returns null on failure.
     */
    public static MailMessage loadMailMessage(InputStream is) {
        try {
            java.lang.reflect.Method loadMethod = MailMessage.class.getMethod("load", InputStream.class);
            return (MailMessage)loadMethod.invoke(null, is);
        } catch (Throwable t) {
            try {
                java.lang.reflect.Method fromStreamMethod = MailMessage.class.getMethod("fromStream", InputStream.class);
                return (MailMessage)fromStreamMethod.invoke(null, is);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Returns a well known CDS Yammer message type
     * @param itemClass
     * @return Yammer message type
     */
    public static CdsConversationMimeType getYammerMessageType(String itemClass){
        // Matching is exact and case-sensitive. Unknown classes are logged and treated as a plain
        // Yammer message. A null itemClass throws NullPointerException in the switch.
        switch(itemClass){
            case "IPM.Yammer.Message":
                return CdsConversationMimeType.YAMMER_MESSAGE;
            case "IPM.Yammer.Question":
                return CdsConversationMimeType.YAMMER_QUESTION;
            case "IPM.Yammer.Answer":
                return CdsConversationMimeType.YAMMER_ANSWER;
            default:
                LOGGER.warn("Found new yammer message type: " + itemClass);
                return CdsConversationMimeType.YAMMER_MESSAGE;
        }
    }

    /**
     * Used to standardize CDS conversation ids
     * @param conversationId raw conversation id
     * @return formatted conversation id
     */
    public static String getFormattedConversationId(String conversationId){
        return conversationId;
    }

    /**
     * Fallback patterns are tried in this order after the ISO parser fails, and the first pattern
     * that succeeds wins.
     */
    private static final List<String> dateFormats = new ArrayList<String>() {{
        add("M/d/yyyy h:mm:ss a");
        add("yyyy-MM-dd HH:mm:ss");
        add("yyyy-MM-dd HH:mm:ss'Z'");
        add("yyyy-MM-dd HH:mm:ssZ");
    }};

    /**
     * Parses the date from load file and creates a DateTime object
     * @param itemDateCell date string value
     * @return DateTime object
     */
    public static DateTime parseDateFromLoadFile(String itemDateCell) {
        if (itemDateCell == null || itemDateCell.trim().isEmpty()) {
            return null;
        }

        Exception lastFailure;

        try {
            // The ISO parser runs first. Every successful result is converted to UTC, so the
            // instant is kept and only the zone changes.
            return DateTime.parse(itemDateCell).withZone(DateTimeZone.UTC);
        } catch (Exception e) {
            // note: unable to parse with default parser, will try specific date formats
            lastFailure = e;
        }

        for (String dateFormat: dateFormats) {
            try {
                return DateTime.parse(itemDateCell, DateTimeFormat.forPattern(dateFormat)).withZone(DateTimeZone.UTC);
            } catch (Exception e) {
                // note: unable to parse specific format, will try other specific formats
                lastFailure = e;
            }
        }

        // note: if still not succeeded, let user know of the date format not being supported
        LOGGER.error("Unable to parse date, item has invalid date or date format is not supported", lastFailure);
        // Unparseable input returns null just like blank input, so callers cannot tell the two
        // apart. Only unparseable input is logged as an error.
        return null;
    }

    /**
     * This is the method used to generate Normalized Subject Line from an item's metadata.
     * Resulting subject line is a human friendly generated line that describes the item.
     * For example:
     *    Call with Alex Example and 2 others
     * @param item The item to generate line for
     * @return Generated Normalized Subject Line
     */
    public static String generateNormalizedSubjectLine(CdsItem item) {
        String subjectLine = "";

        String custodian;
        // The custodian falls back to the sender's short form, then to "" so that later string
        // concatenation never shows "null".
        if (item.getCustodian() == null) {
            custodian = AddressUtils.renderShort(item.getSender());
        } else {
            custodian = item.getCustodian();
        }
        if (custodian == null) custodian = "";

        // The insertion-ordered set removes duplicate participants before counting.
        HashSet<InternetAddress> recipients = new LinkedHashSet<InternetAddress>(item.getParticipants());

        int recipientCount = recipients.size();

        if (item.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_ONE || item.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_MANY) {
            // for chat conversations the sender is included in participants
            // so needs to be removed to determine count of others
            if (item.getSender() != null) recipientCount--;
        } else {
            if (item.getSender() != null) recipients.remove(item.getSender());
            recipientCount = recipients.size();
        }

        String recipientsCountString;

        // Example: three distinct participants in a TEAMS_CONVERSATION_MANY with a sender gives "2
        // others". A count of zero or less falls back to the sender's short name, then "unknown".
        if (recipientCount == 1) {
            recipientsCountString = "1 other";
        } else if (recipientCount > 1) {
            recipientsCountString = recipientCount + " others";
        } else if (item.getSender() != null) {
            // TODO: Confirm if this is desired behavior for email messages where sender sends only to self
            recipientsCountString = AddressUtils.renderShort(item.getSender());
        } else {
            recipientsCountString = "unknown";
        }

        CdsCopilotApplication application = item.getCopilotApplication();

        if (application == null) application = CdsCopilotApplication.UNKNOWN;

        // Types with no case here leave the subject line as "". A null message type gives
        // "Unknown".
        if (item.getTeamsMessageType() != null) {
            switch(item.getTeamsMessageType()) {
                case TEAMS_CONVERSATION_ONE:
                    subjectLine = "Conversation with " + recipientsCountString;
                    break;
                case TEAMS_CONVERSATION_MANY:
                    subjectLine = "Conversation with " + recipientsCountString;
                    break;
                case TEAMS_CHANNEL_CONVERSATION:
                    subjectLine = "Conversation in " + item.getChannelName() + " channel";
                    break;
                case TEAMS_CHANNEL_MESSAGE:
                    subjectLine = custodian + " sent a message in " + item.getChannelName();
                    break;
                case TEAMS_CHAT_MESSAGE:
                    if (item.isSystemMessage()) {
                        subjectLine = FormattingUtils.camelCaseToPrintable(item.getSystemMessageId());
                    } else {
                        subjectLine = custodian + " sent a message to " + recipientsCountString;
                    }
                    break;
                case TEAMS_CHAT_REACTION:
                    subjectLine = custodian + " reacted to a message";
                    break;
                case TEAMS_SYSTEM_MESSAGE:
                    subjectLine = item.getContent();
                    break;
                case COPILOT_CONVERSATION:
                    subjectLine = "Conversation with Copilot in " + application;
                    break;
                case COPILOT_ANSWER:
                    subjectLine = custodian + " answered question";
                    break;
                case COPILOT_QUESTION:
                    subjectLine = custodian + " asked Copilot in " + application + " a question";
                    break;
                case TEAMS_MEETING:
                    subjectLine = "Meeting with " + custodian + " and " + recipientsCountString;
                    break;
                case TEAMS_CALL:
                    subjectLine = "Call with " + custodian + " and " + recipientsCountString;
                    break;
                case TEAMS_SCREEN_SHARE:
                    subjectLine = "Screen share with " + custodian + " and " + recipientsCountString;
                    break;
                case TEAMS_CALENDAR_EVENT:
                    subjectLine = custodian + " sent a calendar invite";
                    break;
                case TEAMS_TRANSCRIPT:
                    subjectLine = custodian + " shared meeting transcript";
                    break;
                case TEAMS_VIDEO_RECORDING:
                    subjectLine = custodian + " shared meeting recording";
                    break;
                case DOCUMENT:
                case EMAIL:
                case ATTACHMENT:
                    // Documents, emails and attachments keep the subject line already stored on
                    // the item.
                    subjectLine = item.getSubjectLine();
                    break;
                case YAMMER_CONVERSATION:
                    subjectLine = custodian + " started a Yammer conversation";
                    break;
                case YAMMER_QUESTION:
                    subjectLine = custodian + " asked a Yammer question";
                    break;
                case YAMMER_MESSAGE:
                    subjectLine = custodian + " sent a Yammer message";
                    break;
                case YAMMER_ANSWER:
                    subjectLine = custodian + " answered a Yammer question";
                    break;
                case EMAIL_REACTION:
                    subjectLine = custodian + " reacted to an email";
                    break;
            }
        } else {
            subjectLine = "Unknown";
        }

        return subjectLine;
    }

    /**
     * Compute crc of an input stream
     * @param is An input stream
     * @return crc value
     */
    public long computeCrc(InputStream is) throws IOException {
        // Reads in 8 KB blocks until end of stream. The stream is always closed, even when a read
        // fails, so the caller must not reuse it.
        CRC32 crc = new CRC32();
    
        try {
            byte[] buf = new byte[8192];
    
            for (int n = is.read(buf); n != -1; n = is.read(buf)) {
                crc.update(buf, 0, n);
            }
        } finally {
            is.close();
        }
    
        return crc.getValue();
    }
}
