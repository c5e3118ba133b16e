/*
 * Turns exported chat data into CdsItem records. HTML renderings of grouped conversations are
 * split into one item per ".message" element. MAPI messages are read through named properties
 * whose JSON ItemData supplies content, ids, recipients, reactions and deletion state. Call and
 * meeting metadata becomes a pair of start and end system-event items, and call recordings become
 * a recording item plus an optional transcript item. Message HTML is flattened to text by a
 * recursive walk that renders links, images and emoji, and stores inline data images as embedded
 * attachments. Location names come from getChatMessageName, which reads sender, recipients, date
 * and message type, so callers set those before computing a name.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiAttachmentCollection;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiPropertyCollection;
import com.aspose.email.system.collections.generic.IGenericEnumerator;
import com.aspose.email.system.collections.generic.KeyValuePair;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.icu.lang.UCharacter;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UnicodeUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.loadfile.CdsLoadFileItem;

import jakarta.mail.internet.InternetAddress;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class CdsTeamsMessageParser {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsTeamsMessageParser.class);

	/**
	 * Supplies the localized format strings for the Event, Value, Initiator and Target lines that
	 * getSystemMessageBody appends to system-message bodies.
	 */
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Single Gson instance with default settings, used for every JSON parse in this class; all
	 * parses target JsonObject trees rather than typed classes.
	 */
	private final Gson gson;
	private final String messageAuthorRegex = ".*?<.*?@.*?>";
	/**
	 * Matches "%c", one or more digits, then "%c"; these reference markers are stripped from
	 * Copilot message text, so "see%c12%c here" becomes "see here".
	 */
	private final String copilotTextReferenceRegex = "%c\\d{1,}+%c";
	private final String conversationIdRegex = "\\d\\d:[a-zA-z0-9]+@thread\\.[a-z]+\\d";
	private final long itemDataProperty = 0x8039001FL;
	/**
	 * Maps four reaction names to rendered characters. getEmojiFromReaction checks it first for
	 * reactions without an underscore part. The keys are lowercase and the lookup is
	 * case-sensitive, so "Like" misses this table.
	 */
	Map<String,String> teamsDefaultIcons = new HashMap<String,String>() {{
       put("like","\uD83D\uDC4D");
       put("heart","\u2764\uFE0F");
       put("laugh","\uD83D\uDE06");
       put("surprised", "\uD83D\uDE32");
    }};
	/**
	 * Named property whose string value is a JSON wrapper; its "ItemData" and "RecipientsPreview"
	 * members are themselves JSON strings that are parsed a second time.
	 */
	private final String mapiItemDataIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension";
	private final String mapiRecipientsIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#RecipientsPreview";
	/**
	 * Only the value "Media_CallRecording", compared case-insensitively, lets
	 * getCallContentsFromMapi go on to look for a recording.
	 */
	private final String mapiMessageSubType = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#MessageSubType";
	/**
	 * Its string value is read with Boolean.parseBoolean, so only "true" in any case marks the
	 * message soft-deleted.
	 */
	private final String mapiMessageSoftDeleted = "SkypeIsMessageSoftDeleted";	
	
	/**
	 * These identifiers are static because the static getters below use them; the conversation
	 * type falls back to the thread type identifier when the first property is absent.
	 */
	private static final String conversationTypeIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#ConversationType";
	private static final String threadTypeIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#ThreadType";
	private static final String teamNameIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#TeamName";
	private static final String channelNameIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#Topic";
	
	/**
	 * Its value is used as the deletion time of a deleted message and is parsed with the
	 * with-seconds date pattern.
	 */
	private static final String lastModifiedMapiIdentifier = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#LastModifiedDateTime";
	
	/**
	 * Holds a JSON wrapper whose "ItemData" string carries startTime, endTime, communicationId,
	 * communicationType and an optional threadId for a call or meeting.
	 */
	private final String meetingItemDataIdentifier = "IOpenTypedFacet.SkypeSpaces_Meeting_Extension";
	/**
	 * Binary property holding UTF-8 JSON with a "Reactions" array; parseMessageReactionFromMapi
	 * reads it.
	 */
	private final String reactionsBlobIdentifier = "MapiReactionsBlob";
	/**
	 * Boolean property; only when it is true are card attachments searched and flattened into a
	 * Copilot item's content.
	 */
	private final String mapiCopilotHasCardAttachment = "IOpenTypedFacet.SkypeSpaces_ConversationPost_Extension#HasCardAttachments";
	/**
	 * Captures everything inside the first angle-bracket pair, attributes included, so "<addmember
	 * id='1'>" yields "addmember id='1'"; used as the event name of generic system messages.
	 */
	private final Pattern tagXmlPattern = Pattern.compile("<([^>]+)>");
	/**
	 * These three capture the text between a tag pair only when that text has no "<"; initiator
	 * and target values are looked up as internal ids in the id-to-address map.
	 */
	private final Pattern valueXmlPattern = Pattern.compile("<value>([^<]+)<\\/value>");
	private final Pattern initiatorXmlPattern = Pattern.compile("<initiator>([^<]+)<\\/initiator>");
	private final Pattern targetXmlPattern = Pattern.compile("<target>([^<]+)<\\/target>");

	
	/**
	 * Lazily created shared instance returned by getInstance; the public constructor still allows
	 * separate instances.
	 */
	private static CdsTeamsMessageParser instance;

	public static CdsTeamsMessageParser getInstance() {
		if (instance == null) {
			instance = new CdsTeamsMessageParser();
		}
		return instance;
	}
	
	/**
	 * Only the Gson instance needs building; every other field is initialized at declaration.
	 */
	public CdsTeamsMessageParser() {
		gson = new GsonBuilder().create();
	}
	
	/**
	 * Splits an HTML export of a conversation into CdsItems, one per ".message" element, in
	 * document order. Each item inherits conversation id, location, path, team data and message
	 * type from the conversation's root item, while cdsItem supplies the MIME type and
	 * conversation type. A message holding a call-recording object yields recording and transcript
	 * items instead of a chat item. For Copilot conversations the root item is changed: the first
	 * chat message sets its sender and recipients, and later messages reuse them.
	 */
	public List<CdsItem> parseHtmlGroupedMessages(CdsConversation cdsConversation, CdsItem cdsItem, String contents) {
		CdsItem parent = cdsConversation.getRootItem();
		List<CdsItem> conversations = new ArrayList<>();
		String itemClass = parent.getItemClass();
		if (itemClass.equalsIgnoreCase("IPM.SkypeTeams.SystemMessage")) {
			// Generated messages use the regular message class
			itemClass = "IPM.SkypeTeams.Message";
		}
		String conversationId = parent.getConversationId();
		String parentLocation = parent.getLocation();
		String parentPath = parent.getPath();
		CdsTeamsMessageType parentTeamsMessageType = parent.getTeamsMessageType();
		CdsCopilotApplication parentCopilotApplication = parent.getCopilotApplication();
		
		Document doc = Jsoup.parse(contents);
		Elements messages = doc.select(".message");
		// Increments only for messages that become chat items, so recording messages never count
		// as the first Copilot message.
		int messageIndex = 0;
		for (Element message : messages) {
			String systemMessageId;
			String clientMessageId;
			String documentId;

			// Yammer ids are split on '.', '@' and '_' and need at least six parts; part 2 serves
			// as both message ids and part 5 as document id, so Yammer messages are always marked
			// Original below.
			if (parentTeamsMessageType == CdsTeamsMessageType.YAMMER_CONVERSATION) {
				String[] messageInfo = message.attr("id").split("[.@_]");
				systemMessageId = messageInfo[2];
				clientMessageId = messageInfo[2];
				documentId = messageInfo[5];
			} else {
				// Other ids need at least four '_'-separated parts: "message_100_200_abc" gives
				// system id 100, client id 200 and document id abc. A shorter id throws out of
				// this method.
				String[] messageInfo = message.attr("id").split("_");
				systemMessageId = messageInfo[1];
				clientMessageId = messageInfo[2];
				documentId = messageInfo[3];
			}

			CdsItem conversationMessage = new CdsItem();
			conversationMessage.setSystemMessageId(systemMessageId);
			conversationMessage.setDocumentId(documentId);
			conversationMessage.setImmutableId(documentId);
			conversationMessage.setClientMessageId(clientMessageId);

			conversationMessage.setTeamAddress(parent.getTeamAddress());
			conversationMessage.setTeamAndChannelName(parent.getTeamName(),parent.getChannelName());
			// Reads the RecipientsPreview JSON from the message's script block, which may set
			// sender, custodian and recipients on the item. The returned list (sender first, then
			// recipients) later maps internal ids to addresses for system messages.
			List<InternetAddress> recipientsPreview = setRecipientDataFromScript(conversationMessage, message);

			// Differing ids mark an edited revision: with system id 100 and client id 200 the item
			// is an Edit whose original id is 100; equal ids mark the Original.
			if (!conversationMessage.getSystemMessageId().equals(conversationMessage.getClientMessageId()) && parentTeamsMessageType != CdsTeamsMessageType.YAMMER_CONVERSATION) {
				conversationMessage.setOriginalMessageId(conversationMessage.getSystemMessageId());
				conversationMessage.setMessageRevision("Edit");
			} else {
				conversationMessage.setMessageRevision("Original");
			}
			
			if (parentTeamsMessageType != CdsTeamsMessageType.YAMMER_CONVERSATION) {
				try {
					// Non-Yammer client ids are epoch milliseconds; a non-numeric id throws here
					// and the visible date and time text is parsed instead.
					long dateEpoch = Long.parseLong(clientMessageId);
					DateTime dateTime = new DateTime(dateEpoch);
					conversationMessage.setDate(dateTime);
				} catch (Exception e) {
					setDateTimeStringFromWrapper(message, conversationMessage);
				}
			} else {
				setDateTimeStringFromWrapper(message,conversationMessage);
			}
			
			conversationMessage.setFileClass(CdsFileClassType.CONVERSATION);
			conversationMessage.setConversationMimeType(cdsItem.getConversationMimeType());
			conversationMessage.setConversationSource(CdsConversationSource.GENERATED);
			conversationMessage.setItemClass(itemClass);
			
			Element author = message.selectFirst(".message__author");
			
			// If sender is not sent in MAPI itemdata, parse it from DOM
			if (conversationMessage.getSender() == null && author != null) {
				InternetAddress senderAddress = AddressUtils.parseAddress(author.text());
				conversationMessage.setSender(senderAddress);
			}
					
			String custodian = AddressUtils.renderShort(conversationMessage.getSender());
			conversationMessage.setCustodian(custodian);
			
			Element callRecording = message.selectFirst("uriobject[type=Video.2/CallRecording.1]");
			
			if(callRecording != null) {
				// Recording and transcript items skip the content, attachment, deletion and
				// reaction handling below, but still receive recipients, conversation id, a
				// location name and the parent path.
				List<CdsItem> recordingTranscriptItems = handleMessageRecordingTranscript(callRecording,conversationMessage);
				for (CdsItem recordingTranscriptItem : recordingTranscriptItems) {
					if(recordingTranscriptItem.getRecipients() == null || recordingTranscriptItem.getRecipients().size() == 0) {
						recordingTranscriptItem.setRecipients(parent.getRecipients());
					}
					
					recordingTranscriptItem.setConversationId(conversationId);
					String chatMessageName = getChatMessageName(recordingTranscriptItem);
					recordingTranscriptItem.setLocation(parentLocation,chatMessageName);
					recordingTranscriptItem.setPath(parentPath);
					
					conversations.add(recordingTranscriptItem);
				}
			} else {
				
			// One builder per message, passed into getMessageContent; whatever it already holds is
			// returned as part of the content.
			StringBuilder messageContent = new StringBuilder();
			
			Element content = message.selectFirst(".message__content");
			// Messages sent by a system event address carry event log info
			if (AddressUtils.getSystemEventAddresses().contains(conversationMessage.getSender())) {
				conversationMessage.setSystemMessageType(CdsSystemMessageType.SYSTEM_MESSAGE);
				setSystemMessageData(conversationMessage, message, cdsItem.getConversationType(), recipientsPreview);
				if ((conversationMessage.getContent() == null || conversationMessage.getContent().isEmpty()) && content != null) {
					conversationMessage.setContent(content.text());
				}
			}
			if (conversationMessage.isSystemMessage()) {				
				if (conversationMessage.getContent() == null ||  conversationMessage.getContent().isEmpty()) {
					// Still-empty system content falls back to the default text for the message's
					// type and scope.
					conversationMessage.setContent(CdsSystemMessageType.getSystemMessageContent(conversationMessage.getSystemMessageType(),conversationMessage.getSystemMessageScope()));
				}
			} else if(parentTeamsMessageType == CdsTeamsMessageType.COPILOT_CONVERSATION) {
				if(content != null) {
					// An adaptive card is flattened with text(), and that string is then parsed
					// again as HTML by the String overload of getMessageContent.
					Element adaptiveCardElement = content.selectFirst(".ac-adaptivecard");
					if(adaptiveCardElement != null) {
						String text = adaptiveCardElement.text();
						String result = getMessageContent(conversationMessage, text, messageContent);
						result = result.trim();
        				result = result.replaceAll(copilotTextReferenceRegex, "");
        				conversationMessage.setContent(result);
					} else {
						String result = getMessageContent(conversationMessage, content, messageContent);
						result = result.trim();
						result = result.replaceAll(copilotTextReferenceRegex, "");
						conversationMessage.setContent(result);
						
					}
				} else {
					conversationMessage.setContent("");
				}
			}			
			else {
				// Plain chat content is trimmed but keeps "%c…%c" markers, which are stripped only
				// in Copilot conversations.
				String result = getMessageContent(conversationMessage, content, messageContent);
				result = result.trim();
				conversationMessage.setContent(result);
				}
			
			// Must run before the Copilot block, which branches on the COPILOT_ANSWER or
			// COPILOT_QUESTION type derived here.
			conversationMessage.setTeamsMessageTypeFromParent(parentTeamsMessageType);
			
			if(parentTeamsMessageType == CdsTeamsMessageType.COPILOT_CONVERSATION) {
				conversationMessage.setCopilotApplication(parentCopilotApplication);
				// The first message fixes both sides of the exchange: an answer gets the Copilot
				// address as sender, a question gets it as sole recipient, and the result is
				// copied onto the root item for later messages.
				if(messageIndex == 0) {
					if(conversationMessage.getTeamsMessageType().equals(CdsTeamsMessageType.COPILOT_ANSWER)) {
						conversationMessage.setSender(AddressUtils.getCopilotAddress(parentCopilotApplication.toString()));
					} else if(conversationMessage.getTeamsMessageType().equals(CdsTeamsMessageType.COPILOT_QUESTION)) {
						conversationMessage.setRecipients(new LinkedHashSet<InternetAddress>(Collections.singletonList(AddressUtils.getCopilotAddress(parentCopilotApplication.toString()))));
					} else {
						LOGGER.debug("Copilot interaction unknown");
					}
					parent.setSender(conversationMessage.getSender());
					parent.setRecipients(conversationMessage.getRecipients());
				}
				else {
					// Later answers reverse the root's direction. If the first message was a
					// question from U to Copilot C, the root holds sender U and recipients {C}, so
					// a later answer goes from C to U.
					if(conversationMessage.getTeamsMessageType().equals(CdsTeamsMessageType.COPILOT_ANSWER)) {
						conversationMessage.setRecipients(new LinkedHashSet<InternetAddress>(Collections.singletonList(parent.getSender())));
						if(!parent.getRecipients().isEmpty()) {
							conversationMessage.setSender(parent.getRecipients().iterator().next());
						}
						
					} else if(conversationMessage.getTeamsMessageType().equals(CdsTeamsMessageType.COPILOT_QUESTION)) {
						conversationMessage.setSender(parent.getSender());
						conversationMessage.setRecipients(parent.getRecipients());
					}
				}
			}
			
			// Channel messages are addressed only to the team address, replacing any recipients
			// taken from the script.
			if(parentTeamsMessageType == CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION) {
				conversationMessage.setRecipients(new LinkedHashSet<InternetAddress>(Collections.singletonList(parent.getTeamAddress())));
			}
			
			
			// Anchors inside the reference-attachment block are attachments. The file-link map
			// pairs each ".file__link" element's visible text with its id, and each anchor's href
			// is looked up in it.
			Elements attachments = message.select("#OwaReferenceAttachments > div > a");
			Map<String,String> fileLocationIdMap = buildFileLocationIdMap(message);
			for (Element attachment : attachments) {
				String attachmentFilePath = attachment.attr("href").trim();
				String attachmentFileName = attachment.text().trim();
				String fileId = fileLocationIdMap.get(attachmentFilePath);
				
				if (conversationMessage.getItemClass().startsWith("IPM.SkypeTeams.Message.Copilot")) {
					boolean attachmentHandled = false;
					// A "TeamsChat" attachment on a Copilot item names the chat the question was
					// about. It is recorded as the parent conversation id rather than kept as an
					// attachment. When the href has no entry in the file-link map, fileId is null
					// and the attachment is not treated as a chat reference.
					if (attachmentFileName.equalsIgnoreCase("TeamsChat") && fileId != null && attachmentFilePath.contains(fileId)) {
						String formattedConversationId = getFormattedConversationId(fileId);				    	
				    	conversationMessage.setParentConversationId(formattedConversationId);
				    	attachmentHandled = true;
					}

					if(attachmentHandled) {
						continue;
					}					
				}
				
				String linkAttachment = null;
				// Scans all HyperLink/Files elements of the message for each attachment; the first
				// whose text contains the file id, ignoring case, becomes an extra attachment
				// path.
				Elements linkAttachmentElements = message.select("[itemtype=http://schema.skype.com/HyperLink/Files]");
			    if(!linkAttachmentElements.isEmpty()) {
			    	for (Element linkAttachmentElement : linkAttachmentElements) {
			    		String linkAttachmentText = linkAttachmentElement.text();
			    		// fileId can be null here when the href has no entry in the file-link map;
			    		// no link attachment is matched then.
			    		if(fileId != null && linkAttachmentText.toLowerCase().contains(fileId.toLowerCase())) {
			    			linkAttachment = linkAttachmentText;
			    			break;
			    		}
			    	}
			    } 
			    
				// When the href already ends with the file name it is used as is; otherwise the
				// name is appended, so href ".../Shared/report" with text "report.docx" becomes
				// ".../Shared/report/report.docx". The same rule applies to a matched link
				// attachment.
				boolean attachmentFilePathNotEncoded = attachmentFilePath.endsWith(attachmentFileName);
				if (linkAttachment != null) {
					conversationMessage.getMessageAttachmentPaths().add(attachmentFilePathNotEncoded ? linkAttachment : linkAttachment + "/" + attachmentFileName);
				}				
				conversationMessage.getMessageAttachmentPaths().add(attachmentFilePathNotEncoded ? attachmentFilePath : attachmentFilePath + "/" + attachmentFileName);
			}

			Element messageDelete = message.selectFirst(".deletion__header");
			if (messageDelete != null) {
				Element deleteDateTimeElement = messageDelete.selectFirst(".deletion__date-item-wrapper");
				if (deleteDateTimeElement != null) {
					// Uses the date pattern without seconds; text that fits no pattern yields a
					// null deletion time rather than an exception.
					conversationMessage.setDeletedDateTime(parseMessageDateTime(deleteDateTimeElement.text()));
				}
			}

			// Reads the content set above, so it must stay after content extraction.
			generateParentMessageIds(conversationMessage);

			Elements reactions = message.select(".reaction");
			for (Element reaction : reactions) {
				CdsConversationReaction chatReaction = new CdsConversationReaction();
				
				Element reactionAuthorElement = reaction.selectFirst(".reaction__author");
				if (reactionAuthorElement != null) {
					chatReaction.setAuthor(AddressUtils.parseAddress(reactionAuthorElement.text()));
				}
				
				Element reactionContentElement = reaction.selectFirst(".reaction__content");
				if (reactionContentElement != null) {
					chatReaction.setContent(getEmojiFromReaction(reactionContentElement.text()));
				}

				Element reactionDateTimeElement = reaction.selectFirst(".reaction__date-time-wrapper");
				if (reactionDateTimeElement != null) {
					setReactionDateTime(reaction,chatReaction);
				}
				// Reactions whose author, content or date could not be filled may fail
				// isValidReaction and are then dropped.
				if (chatReaction.isValidReaction()) {
					conversationMessage.getReactions().add(chatReaction);
				}
			}

			// Messages that got no recipients from script data, Copilot handling or channel
			// addressing inherit the root item's recipients.
			if(conversationMessage.getRecipients() == null || conversationMessage.getRecipients().isEmpty()) {
				conversationMessage.setRecipients(parent.getRecipients());
			}
			
			conversationMessage.setConversationId(conversationId);
			// Naming comes last because getChatMessageName reads the sender, recipients, date and
			// message type set above.
			String chatMessageName = getChatMessageName(conversationMessage);
			conversationMessage.setLocation(parentLocation,chatMessageName);
			conversationMessage.setPath(parentPath);
			conversations.add(conversationMessage);
			messageIndex += 1;
		}
		}
		
		return conversations;
	}
	
	// Extracts the CDATA payload of the message's script element
	private String extractCdataFromScript(Element messageElement) {
		Element scriptElement = messageElement.selectFirst("script");
		String cdataPrefix = "<![CDATA[";
		String cdataSuffix = "]]";
		String scriptString = null;
		
		if(scriptElement != null) {
			List<DataNode> scriptNodes = scriptElement.dataNodes();
			for (DataNode script : scriptNodes) {
				if (script.getWholeData().contains(cdataPrefix)) {
	                scriptString = script.getWholeData();
	                break;
	            }
			}
		}
		
		if (scriptString != null) {
			int cdataEnd = scriptString.lastIndexOf(cdataSuffix);
            int cdataStart = scriptString.indexOf(cdataPrefix);

            scriptString = scriptString.substring(cdataStart + cdataPrefix.length(), cdataEnd);
		}
		return scriptString;
	}

	private List<InternetAddress> setRecipientDataFromScript(CdsItem item, Element messageElement) {
		String cdata = extractCdataFromScript(messageElement);
		return setRecipientDataFromScript(item, cdata);
	}
	
	/**
	 * Cuts the script from its "RecipientsPreview" key and prepends "{", so
	 * '{"ItemData":"…","RecipientsPreview":"{…}"}' becomes '{"RecipientsPreview":"{…}"}'; the
	 * original closing brace ends the new object. Returns null when the key is absent, and an
	 * empty or partly filled list when the script is null or parsing fails.
	 */
	private List<InternetAddress> setRecipientDataFromScript(CdsItem item, String scriptString) {
		
		List<InternetAddress> recipientsPreviewList = new ArrayList<>();
		
		if (scriptString != null) {
            int recipientsPreviewIndex = scriptString.indexOf("\"RecipientsPreview\":");

            if (recipientsPreviewIndex == -1){
            	return null;
            }
            
            scriptString = "{" + scriptString.substring(recipientsPreviewIndex);

            try {
                JsonObject o = gson.fromJson(scriptString, JsonObject.class);
                String recipientsPreviewJson = o.get("RecipientsPreview").getAsString();
                setRecipientsPreviewFromJson(item,recipientsPreviewJson,recipientsPreviewList);

            } catch (Exception e) {
            	LOGGER.error("Unable to parse recipient count",e);
            }
		}
		
		return recipientsPreviewList;
	}
	
	/**
	 * Expects JSON with Sender{EmailAddress, Name} and a Recipients array of {Name, EmailAddress}.
	 * The preview list receives the sender first, then the recipients in array order, which is the
	 * order setSystemMessageData relies on. A missing field throws and is logged, leaving any
	 * sender already set in place and the recipients unchanged.
	 */
	public void setRecipientsPreviewFromJson(CdsItem item,String recipientsPreviewJson, List<InternetAddress> recipientsPreviewList) {
		if (recipientsPreviewJson == null || recipientsPreviewJson.trim().length() == 0) {
			return;
		}
		
		try {
			Set<InternetAddress> recipients = new LinkedHashSet<InternetAddress>();
			JsonObject recipientsPreview = gson.fromJson(recipientsPreviewJson, JsonObject.class);

			JsonObject senderObject = recipientsPreview.get("Sender").getAsJsonObject();
			String senderEmail = senderObject.get("EmailAddress").getAsString();
			String senderName = senderObject.get("Name").getAsString();
			
			InternetAddress sender = AddressUtils.fromEmailName(senderEmail, senderName);
			// Senders on the teams.microsoft.com domain still go into the preview list but do not
			// become the item's sender or custodian.
			if (!senderEmail.contains("@teams.microsoft.com")) {
				item.setSender(sender);
				item.setCustodian(senderName);
			}
			if (recipientsPreviewList != null) {
				recipientsPreviewList.add(sender);
			}
			
			JsonArray recipientsArray = recipientsPreview.get("Recipients").getAsJsonArray();
			
			for (JsonElement ele : recipientsArray) {
                JsonObject recipientObject = ele.getAsJsonObject();
                String name = recipientObject.get("Name").getAsString();
                String emailAddress = recipientObject.get("EmailAddress").getAsString();

                InternetAddress recipient = AddressUtils.fromEmailName(emailAddress, name);
                recipients.add(recipient);
                if (recipientsPreviewList != null) {
    				recipientsPreviewList.add(recipient);
    			}
            }

			// Recipients are replaced only after the whole array parsed; duplicates collapse in
			// the set but stay in the preview list.
			item.setRecipients(recipients);
		} catch (Exception e) {
			LOGGER.error("Unable to parse recipient count",e);
		}
	}
	
	public void parseAdaptiveCardContent(CdsItem item, Element element) {
	}
	
	/**
	 * Builds items from a call-recording object: title, first link, originalname, the callId
	 * identifier and recordingcontent duration and item uris. It always returns a recording event
	 * cloned from parent, plus a transcript event when a non-blank transcript uri exists. Absent
	 * elements leave their fields as empty strings.
	 */
	public List<CdsItem> handleMessageRecordingTranscript(Element root, CdsItem parent) {
		List<CdsItem> recordingTranscriptItems = new ArrayList<>();
		String name = "",fileName = "",callId = "",amsVideo = "",amsTranscript = "",videoExportUrl = "", recordingDuration = "", recordingPath = "";
		
		Element nameElement = root.selectFirst("title");
		if(nameElement != null) {
			name = nameElement.text();
		}
		
		Element recordingPathElement = root.selectFirst("a");
		if(recordingPathElement != null) {
			recordingPath = recordingPathElement.attr("href");
		}
		
		Element fileNameElement = root.selectFirst("originalname");
		if(fileNameElement != null) {
			fileName = fileNameElement.attr("v");
			if (fileName.endsWith(".mp4")) {
				// Drops the four-character ".mp4" suffix: file "Meeting.mp4" with link ".../rec"
				// gives ".../rec/Meeting.zip".
				String tempPath = fileName.substring(0, fileName.length() - 4);
				// Append a ".zip" entry named after the ".mp4" file to the recording path
				recordingPath = recordingPath + "/" + tempPath + ".zip";
			}
		}
		
		Element callIdElement = root.selectFirst("identifiers > id[type=callId]");
		if(callIdElement != null) {
			callId = callIdElement.attr("value");
		}
		
		Element recordingDurationElement = root.selectFirst("recordingcontent");
		if(recordingDurationElement != null) {
			recordingDuration = recordingDurationElement.attr("duration");
		}
		
		Element amsVideoElement = root.selectFirst("recordingcontent > item[type=amsVideo]");
		if(amsVideoElement != null) {
			amsVideo = amsVideoElement.attr("uri");
		}
		
		Element amsTranscriptElement = root.selectFirst("recordingcontent > item[type=amsTranscript]");
		if(amsTranscriptElement != null) {
			amsTranscript = amsTranscriptElement.attr("uri");
		}
		
		Element videoExportElement = root.selectFirst("recordingcontent > item[type=onedriveForBusinessVideo]");
		if(videoExportElement != null) {
			videoExportUrl = videoExportElement.attr("uri");
		}
		
		CdsItem recordingSystemEvent = parent.clone();
		recordingSystemEvent.setConversationMimeType(CdsConversationMimeType.SYSTEM_MESSAGE);
		recordingSystemEvent.setSystemMessageType(CdsSystemMessageType.CALL_RECORDING);
		// Scope 2 is the value setSystemMessageDataFromJson assigns to P2P and group chats.
		recordingSystemEvent.setSystemMessageScope(2);
		recordingSystemEvent.setCallId(callId);
		recordingSystemEvent.setRecordingName(name);
		recordingSystemEvent.setRecordingFileName(fileName);
		recordingSystemEvent.setAmsVideoUrl(amsVideo);
		recordingSystemEvent.setVideoExportUrl(videoExportUrl);
		// A random UUID without hyphens, 32 hex characters, used as document id since the
		// recording object carries none.
		recordingSystemEvent.setDocumentId(UUID.randomUUID().toString().replace("-",""));
		recordingSystemEvent.setContent(CdsSystemMessageType.getSystemMessageContent(CdsSystemMessageType.CALL_RECORDING,2));
		recordingSystemEvent.setRecordingDuration(recordingDuration);
		recordingSystemEvent.setTeamsMessageType(CdsTeamsMessageType.TEAMS_VIDEO_RECORDING);
		// Only the recording event carries the recording path as an attachment; the transcript
		// event holds just the transcript uri.
		recordingSystemEvent.getMessageAttachmentPaths().add(recordingPath);
		recordingTranscriptItems.add(recordingSystemEvent);
		
		if(!amsTranscript.trim().equals("")) {
			CdsItem transcriptSystemEvent = parent.clone();
			transcriptSystemEvent.setCallId(callId);
			transcriptSystemEvent.setConversationMimeType(CdsConversationMimeType.SYSTEM_MESSAGE);
			transcriptSystemEvent.setSystemMessageType(CdsSystemMessageType.CALL_TRANSCRIPT);
			transcriptSystemEvent.setSystemMessageScope(2);
			transcriptSystemEvent.setDocumentId(UUID.randomUUID().toString().replace("-",""));
			transcriptSystemEvent.setAmsTranscriptUrl(amsTranscript);
			transcriptSystemEvent.setContent(CdsSystemMessageType.getSystemMessageContent(CdsSystemMessageType.CALL_TRANSCRIPT,2));
			transcriptSystemEvent.setTeamsMessageType(CdsTeamsMessageType.TEAMS_TRANSCRIPT);
			recordingTranscriptItems.add(transcriptSystemEvent);
		}
		
		
		return recordingTranscriptItems;
	}
	
	/**
	 * Loads a MAPI message from the stream and, when the meeting property exists, returns a start
	 * event and an end event for the call or meeting. It returns an empty list when the message
	 * cannot be loaded or lacks the property, and null when anything throws. baseItem itself is
	 * modified before cloning, so its shared fields reach both events. The message is closed in
	 * every case.
	 */
	public List<CdsItem> parseTeamsCallEvent(CdsItem baseItem, String conversationLocation, InputStream entryInputStream) {
		List<CdsItem> callEvents = new ArrayList<CdsItem>();
		InternetAddress sender = baseItem.getSender();
		MapiMessage mapiMessage = null;
		try {
			mapiMessage = CdsUtils.loadEmail(entryInputStream);
			if (mapiMessage == null) {
				return callEvents;
			}
			MapiPropertyCollection mapiProperties = mapiMessage.getNamedProperties();
			MapiProperty prop = getMapiPropertyValue(mapiProperties,meetingItemDataIdentifier);
			if(prop != null) {
				String objStr = prop.getString();
				JsonObject itemDataParent = gson.fromJson(objStr, JsonObject.class);
				String itemDataStr = itemDataParent.get("ItemData").getAsString();
				JsonObject itemData = gson.fromJson(itemDataStr, JsonObject.class);
				String startTime = itemData.get("startTime").getAsString();
				String endTime = itemData.get("endTime").getAsString();
				String callId = itemData.get("communicationId").getAsString();
				String communicationType = itemData.get("communicationType").getAsString();
				String threadId = "";
				if(itemData.has("threadId")) {
					threadId = itemData.get("threadId").getAsString();
				}
				
				
				// Both times must parse with the default ISO parser; a failure on either drops the
				// whole result to null.
				DateTime startDateTime = DateTime.parse(startTime);
				DateTime endDateTime = DateTime.parse(endTime);
				
				baseItem.setFileClass(CdsFileClassType.CONVERSATION);
				baseItem.setConversationSource(CdsConversationSource.GENERATED);
				baseItem.setConversationMimeType(CdsConversationMimeType.SYSTEM_MESSAGE);
				baseItem.setCustodian(AddressUtils.renderShort(sender));
				baseItem.setSystemMessageScope(2);
				baseItem.setCallId(callId);

				
				// Matching ignores case; "call" and any unlisted communication type both become
				// TEAMS_CALL.
				switch(communicationType.toLowerCase()) {
					case "meeting":
						baseItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_MEETING);
						break;
					case "screenshare":
						baseItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_SCREEN_SHARE);
						break;
					case "call":
					default:
						baseItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CALL);
						break;
				}

				CdsItem callStarted = baseItem.clone();
				callStarted.setDate(startDateTime);

				// The event time in epoch milliseconds is used as both ids, so the two events of a
				// call with nonzero length get distinct ids.
				callStarted.setClientMessageId("" + startDateTime.getMillis());
				callStarted.setSystemMessageId(callStarted.getClientMessageId());

				callStarted.setDocumentId(UUID.randomUUID().toString().replace("-",""));
				callStarted.setSystemMessageType(CdsSystemMessageType.CALL_STARTED);
				callStarted.setCallStartTime(startTime);
				callStarted.setContent(CdsSystemMessageType.getSystemMessageContent(CdsSystemMessageType.CALL_STARTED, 2));
				callStarted.setLocation(conversationLocation, getChatMessageName(callStarted));
				// The thread id is reduced to letters, digits and hyphens before use as
				// conversation id; without a threadId the conversation id cloned from baseItem
				// stays.
				if(!threadId.equals("")) {
					callStarted.setConversationId(getFormattedConversationId(threadId));
				}
				callEvents.add(callStarted);

				CdsItem callEnded = baseItem.clone();
				callEnded.setDate(endDateTime);
								
				callEnded.setClientMessageId("" + endDateTime.getMillis());
				callEnded.setSystemMessageId(callEnded.getClientMessageId());

				callEnded.setDocumentId(UUID.randomUUID().toString().replace("-",""));
				callEnded.setSystemMessageType(CdsSystemMessageType.CALL_ENDED);
				callEnded.setCallEndTime(endTime);
				callEnded.setContent(CdsSystemMessageType.getSystemMessageContent(CdsSystemMessageType.CALL_ENDED, 2));
				callEnded.setLocation(conversationLocation, getChatMessageName(callEnded));
				if(!threadId.equals("")) {
					callEnded.setConversationId(getFormattedConversationId(threadId));
				}
				
				callEnded.setCallDuration(toReadableDuration(startDateTime,endDateTime));
				if(callEnded.getCallDuration() == null || callEnded.getCallDuration().trim().equals("")) {
					callEnded.setCallDuration("0 seconds");
				}
				callEvents.add(callEnded);
			}
		} catch (Throwable e) {
			LOGGER.error("Failed to parse teams call/meeting", e);
			return null;
		} finally {
			CdsUtils.closeMapiMessage(mapiMessage);
		}
		
		return callEvents;
	}

	/**
	 * Prints only days, hours, minutes and seconds, leaving out zero fields unless every field is
	 * zero, in which case seconds print. One hour, two minutes and five seconds gives "1 Hour 2
	 * Minutes 5 Seconds"; singular or plural suffixes follow each value.
	 */
	private String toReadableDuration(DateTime startTime, DateTime endTime) {
		Period period = new Period(startTime, endTime);

		// Create a formatter for the period
		PeriodFormatter formatter = new PeriodFormatterBuilder()
			.appendDays().appendSuffix(" Day ", " Days ")
			.appendHours().appendSuffix(" Hour ", " Hours ")
			.appendMinutes().appendSuffix(" Minute ", " Minutes ")
			.printZeroRarelyLast()
			.appendSeconds().appendSuffix(" Second", " Seconds")
			.toFormatter();

		// Format the period
		return period.toString(formatter);
	}
	
	/**
	 * Joins the visible date text and time text with one space, trims the result and parses it in
	 * the without-seconds pattern. When no pattern fits, parseMessageDateTime returns null and the
	 * date is set to that.
	 */
	private void setDateTimeStringFromWrapper(Element message, CdsItem item) {
		String dateTime = "";
		Element dateWrapper = message.selectFirst(".message__date-item-wrapper > .message__date");
		if(dateWrapper != null) {
			dateTime = dateTime + dateWrapper.text();
		}
		
		Element timeWrapper = message.selectFirst(".message__date-item-wrapper > .message__time");
		if(timeWrapper != null) {
			dateTime = dateTime + " " + timeWrapper.text();
		}
		
		dateTime = dateTime.trim();
		
		try {
			DateTime dt = parseMessageDateTime(dateTime);
			item.setDate(dt);
		} catch (Exception e) {			
			LOGGER.warn("Cannot parse item " + item.getNativeExportPath() + " date " + dateTime,e);
			item.setDate(DateTime.now());
		}
	}
	
	/**
	 * Same text assembly as for messages, using the without-seconds pattern; an exception leaves
	 * the reaction without a date.
	 */
	private void setReactionDateTime(Element reactionElement, CdsConversationReaction reaction) {
		String dateTime = "";
		Element dateWrapper = reactionElement.selectFirst(".reaction__date-time-wrapper > .reaction__date");
		if(dateWrapper != null) {
			dateTime = dateTime + dateWrapper.text();
		}
		
		Element timeWrapper = reactionElement.selectFirst(".reaction__date-time-wrapper > .reaction__time");
		if(timeWrapper != null) {
			dateTime = dateTime + " " + timeWrapper.text();
		}
		
		dateTime = dateTime.trim();
		
		try {
			DateTime dt = parseMessageDateTime(dateTime);
			reaction.setDateTime(dt);
		} catch (Exception e) {			
			reaction.setDateTime(null);
		}
	}
	
	/**
	 * Returns recording items only when the sub type is "Media_CallRecording", item data is
	 * present and its HTML content holds a call-recording object; otherwise, and on any exception,
	 * it returns null.
	 */
	public List<CdsItem> getCallContentsFromMapi(CdsItem cdsItem, MapiPropertyCollection properties) {
		
		try {
			MapiProperty subType = getMapiPropertyValue(properties,mapiMessageSubType);
			if(subType == null || !subType.getString().equalsIgnoreCase("Media_CallRecording")) {
				return null;
			}
			
			MapiProperty prop = getMapiPropertyValue(properties,mapiItemDataIdentifier);
			if (prop == null) {
				return null;
			}
			
			JsonObject o = gson.fromJson(prop.getString(), JsonObject.class);
			
			// Sender and recipients are set on cdsItem before the recording items are cloned from
			// it, so the clones inherit them.
			if(o.has("RecipientsPreview")) {
				String recipientsPreviewJson = o.get("RecipientsPreview").getAsString();
				setRecipientsPreviewFromJson(cdsItem, recipientsPreviewJson,null);			
			}
			
			JsonObject itemDataJson = gson.fromJson(o.get("ItemData").getAsString(), JsonObject.class);
			String itemContent = itemDataJson.get("content").getAsString();
			Document doc = Jsoup.parse(itemContent);
			Element ele = doc.body();
			
			Element callRecording = ele.selectFirst("uriobject[type=Video.2/CallRecording.1]");
			
			if(callRecording == null) {
				return null;
			} else {
				return handleMessageRecordingTranscript(callRecording,cdsItem);
			}
			
			
		} catch (Exception e) {
			LOGGER.error("Unable to check if message is call recording system event",e);
		}
		return null;		
	}
	
	/**
	 * Fills a chat item from its MAPI message. With ItemData present it sets flattened content,
	 * ids and revision, recipients or system-message data, Copilot details and a default
	 * custodian. In every case it then reads reactions and deletion state, re-derives the message
	 * type from the root item and sets location and path. A null message returns with the item
	 * unchanged.
	 */
	public void updateCdsItemFromMsg(CdsConversation cdsConversation, CdsItem cdsItem, MapiMessage mapiMessage) {
		if (mapiMessage == null) {
			return;
		}
		
		MapiPropertyCollection mapiProperties = mapiMessage.getNamedProperties();
		CdsItem parent = cdsConversation.getRootItem();
		
		// Root custodian is the default; it gives way to "System Event" for system-class items and
		// later to Copilot or sender names, and it is applied only when the item has no custodian
		// yet.
		String custodian = parent.getCustodian();
		//Some IPM.SkypeTeams.SystemMessage are captured as attachment of conversation item
		if (cdsItem.isItemClassSystemMessage()) {
			cdsItem.setSystemMessageType(CdsSystemMessageType.SYSTEM_MESSAGE);
			cdsItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_SYSTEM_MESSAGE);
			custodian = "System Event";
		}
		MapiProperty itemDataProp = getMapiPropertyValue(mapiProperties, mapiItemDataIdentifier);
		if (itemDataProp != null) {
			cdsItem.setConversationSource(CdsConversationSource.GENERATED);
			String itemDataPropValue = itemDataProp.getString();
			JsonObject itemDataContainerJson = gson.fromJson(itemDataPropValue, JsonObject.class);
			JsonObject itemDataJson = gson.fromJson(itemDataContainerJson.get("ItemData").getAsString(), JsonObject.class);
			String itemContent = itemDataJson.get("content").getAsString();
			StringBuilder sb = new StringBuilder();
			
			getMessageContent(cdsItem, itemContent, sb);
			
			cdsItem.setContent(sb.toString());
		
			// "messageVersion" is preferred over "clientMessageId" as client id, so an edited
			// version differs from "serverMessageId" and is marked Edit.
			if (itemDataJson.has("messageVersion")) {
				cdsItem.setClientMessageId(itemDataJson.get("messageVersion").getAsString());
			} else {
				cdsItem.setClientMessageId(itemDataJson.get("clientMessageId").getAsString());
			}
			cdsItem.setSystemMessageId(itemDataJson.get("serverMessageId").getAsString());
		
			if (!cdsItem.getSystemMessageId().equals(cdsItem.getClientMessageId())) {
				cdsItem.setOriginalMessageId(cdsItem.getSystemMessageId());
				cdsItem.setMessageRevision("Edit");
			} else {
				cdsItem.setMessageRevision("Original");
			}
		
			if (itemDataContainerJson.has("RecipientsPreview") && !cdsItem.isSystemMessage()) {
				String recipientsPreviewJson = itemDataContainerJson.get("RecipientsPreview").getAsString();
				setRecipientsPreviewFromJson(cdsItem, recipientsPreviewJson,null);
			}
			// System messages pass the whole property string as the script text: its
			// RecipientsPreview member feeds the id map, and with no visible text the ItemData
			// content serves as the message.
			if (cdsItem.isSystemMessage()) {
				List<InternetAddress> recipientsPreview = setRecipientDataFromScript(cdsItem, itemDataPropValue);
				setSystemMessageData(cdsItem, itemDataPropValue, null, cdsItem.getConversationType(), recipientsPreview);
			}

			if(parent.isCopilotConversation()) {
				cdsItem.setTeamsMessageTypeFromParent(parent.getTeamsMessageType());
				
				if (cdsItem.getTeamsMessageType() == CdsTeamsMessageType.COPILOT_ANSWER) {
					// Copilot answers are attributed to "Copilot in <application>"; questions to
					// the sender's display name when it has one.
					custodian = "Copilot in " + cdsItem.getCopilotApplication().toString();
				} else if (cdsItem.getTeamsMessageType() == CdsTeamsMessageType.COPILOT_QUESTION && cdsItem.getSender().getPersonal() != null) {
					custodian = cdsItem.getSender().getPersonal();
				}
				if(itemDataContainerJson.has("Links")) {
					Set<String> copilotLinks = new LinkedHashSet<String>();
					JsonArray copilotLinksEle = itemDataContainerJson.get("Links").getAsJsonArray();
					for (JsonElement link : copilotLinksEle) {
						copilotLinks.add(link.getAsString());
					}
					cdsItem.setCopilotLinks(copilotLinks);
				} 
				
				try {
					// Only Teams Copilot items are checked; the first FileItemIds entry that fully
					// matches conversationIdRegex becomes the parent conversation id, and errors
					// while reading the array are ignored.
					if(cdsItem.getCopilotApplication() == CdsCopilotApplication.TEAMS && itemDataContainerJson.has("FileItemIds")) {					
						JsonArray array = itemDataContainerJson.get("FileItemIds").getAsJsonArray();
						for (JsonElement ele : array) {
							String fileId =  ele.getAsString();
							if(fileId.matches(conversationIdRegex)) {
								cdsItem.setParentConversationId(getFormattedConversationId(fileId));
								break;
							}
						}
					}
				} catch (Exception e){
					
				}
			
				MapiProperty cardAttachmentProperty = getMapiPropertyValue(mapiProperties,mapiCopilotHasCardAttachment);
				
				if(cardAttachmentProperty != null && cardAttachmentProperty.getBoolean()) {
					try {
						MapiAttachmentCollection attachments = mapiMessage.getAttachments();
		
						// Each card attachment replaces the content, so when several exist the
						// last one flattened wins.
						for (MapiAttachment attachment : attachments) {
							if(CdsUtils.isCopilotCardAttachment(attachment)) {
								byte[] attachmentData = attachment.getBinaryData();
								Document doc = Jsoup.parse(new String(attachmentData,StandardCharsets.UTF_8));
								Element element = doc.body();
								StringBuilder cardContent = new StringBuilder();
								getMessageContent(cdsItem, element, cardContent);
								cdsItem.setContent(cardContent.toString());
							}
						}
					} catch (Exception e) {
						LOGGER.info("Failed to set copilot content from MAPI message properties " + cdsItem.getNativeExportPath(),e);
					}
				}
			}
			
			if (cdsItem.getCustodian() == null || cdsItem.getCustodian().trim().length() == 0) {
				cdsItem.setCustodian(custodian);
			}
		}


		
		parseMessageReactionFromMapi(cdsItem,mapiProperties);
		
		
		
		MapiProperty softDeleteProp = getMapiPropertyValue(mapiProperties,mapiMessageSoftDeleted);
		MapiProperty deletedOnProp = mapiProperties.get_Item(0x668F0040L);
		// A message counts as deleted when the soft-delete property reads true or when a property
		// under the numeric tag above exists at all.
		if ((softDeleteProp != null && Boolean.parseBoolean(softDeleteProp.getString()) || deletedOnProp != null)) {
			cdsItem.setDeleted(true);
			// The named last-modified value is parsed with seconds; otherwise a property under
			// another numeric tag is parsed without seconds. Both are read through toString().
			MapiProperty lastModifiedTime = getMapiPropertyValue(mapiProperties,lastModifiedMapiIdentifier);
			if(lastModifiedTime != null) {
				String lastModifiedDate = lastModifiedTime.toString();
				cdsItem.setDeletedDateTime(parseReactionDateTime(lastModifiedDate));
			} else {
				lastModifiedTime = mapiProperties.get_Item(0x30080040L);
				if(lastModifiedTime != null) {
					String lastModifiedDate = lastModifiedTime.toString();
					cdsItem.setDeletedDateTime(parseMessageDateTime(lastModifiedDate));
				}
			}
		}
		
		// Runs for every item, including those without ItemData, so the type is always derived
		// from the root item.
		cdsItem.setTeamsMessageTypeFromParent(parent.getTeamsMessageType());
		// A null content marks the item as predefined rather than generated, even if ItemData set
		// the source to GENERATED.
		if(cdsItem.getContent() == null)
			cdsItem.setConversationSource(CdsConversationSource.PREDEFINED);
		// System messages always end with the fixed system sender and custodian, overriding
		// anything parsed earlier.
		if (cdsItem.isSystemMessage()) {
			cdsItem.setSender(AddressUtils.fromEmailName("SystemEvent@teams.microsoft.com", "System Event"));
			cdsItem.setCustodian("System Event");
		}
		if(cdsItem.isCopilotItem() && cdsItem.getTeamsMessageType() == CdsTeamsMessageType.COPILOT_ANSWER) {
			cdsItem.setCustodian("Copilot in "+cdsItem.getCopilotApplication());
		}
		// Unlike the HTML path, which stores only the parent path, the path here ends with the
		// message's own name.
		String chatMessageName = getChatMessageName(cdsItem);
		cdsItem.setLocation(parent.getLocation(),chatMessageName);
		cdsItem.setPath(parent.getPath() + "/" + chatMessageName);
	}
	
	/**
	 * Returns the named property's string value, or null when the property cannot be found.
	 */
	public static String getStringFromMapiProperties(MapiPropertyCollection properties, String key) {
		MapiProperty prop = getMapiPropertyValue(properties,key);
		if(prop != null) {
			return prop.getString();
		}
		return null;
	}
	
	public static String getTeamNameFromMapiProperties(MapiPropertyCollection properties) {
		return getStringFromMapiProperties(properties,teamNameIdentifier);
	}
	
	public static String getChannelNameFromMapiProperties(MapiPropertyCollection properties) {
		return getStringFromMapiProperties(properties,channelNameIdentifier);
	}
	
	/**
	 * Uses the thread type when no conversation type property is present.
	 */
	public static String getConversationTypeFromMapiProperties(MapiPropertyCollection properties) {
		String conversationType = getStringFromMapiProperties(properties,conversationTypeIdentifier);
		if(conversationType == null) {
			conversationType = getStringFromMapiProperties(properties,threadTypeIdentifier);
		}
		
		return conversationType;
	}
	
	/**
	 * Each entry of the blob's Reactions array needs DateTime (parsed with seconds), Type, Email
	 * and Name. Any failure is logged and stops the loop, so reactions added before the failing
	 * entry stay on the item.
	 */
	public void parseMessageReactionFromMapi(CdsItem item, MapiPropertyCollection properties) {
		try {
			MapiProperty reactionsBlob = getMapiPropertyValue(properties,reactionsBlobIdentifier);
	
			if (reactionsBlob != null) {
				String data = new String(reactionsBlob.getData(),StandardCharsets.UTF_8);
				JsonObject o = gson.fromJson(data, JsonObject.class);
				JsonArray reactionsArray = o.get("Reactions").getAsJsonArray();
				
				for (JsonElement reactionElement : reactionsArray) {
					JsonObject reactionObject = reactionElement.getAsJsonObject();
					CdsConversationReaction reaction = new CdsConversationReaction();
					
					DateTime parsedDateTime = parseReactionDateTime(reactionObject.get("DateTime").getAsString());
					reaction.setDateTime(parsedDateTime);
					reaction.setContent(getEmojiFromReaction(reactionObject.get("Type").getAsString()));
					reaction.setAuthor(AddressUtils.fromEmailName(reactionObject.get("Email").getAsString(),reactionObject.get("Name").getAsString()));
					
					if (reaction.isValidReaction()) {
						item.getReactions().add(reaction);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot parse reactions from MAPI properties " + item.getNativeExportPath() , e);
		}
	}
	
	/**
	 * Resolves the name to a tag by calling getTagFromNamedProperty reflectively and reading that
	 * tag; any failure of that route is ignored. It then scans all properties and returns the
	 * first whose descriptor name equals the identifier, ignoring case. A null collection yields
	 * null.
	 */
	@SuppressWarnings("unchecked")
	protected static MapiProperty getMapiPropertyValue(MapiPropertyCollection properties,String identifier) {
		long tagIdentifier = 0L;
		
		try {
			Method getTagMethod = MapiPropertyCollection.class.getMethod("getTagFromNamedProperty",String.class);
			tagIdentifier = (Long) getTagMethod.invoke(properties, identifier);
			MapiProperty prop = properties.get_Item(tagIdentifier);
			if(prop != null) {
				return prop;
			}
		} catch (Throwable e) {
		
		}
		
		if (properties != null) {
			IGenericEnumerator enumerator = properties.iterator();
			while (enumerator.hasNext()) 
			{ 
				KeyValuePair<Long, MapiProperty> value = (KeyValuePair<Long, MapiProperty>)enumerator.next(); 
				String propertyName = value.getValue().getDescriptor().getName();
				if(propertyName != null && propertyName.equalsIgnoreCase(identifier)) {
					return value.getValue();
				}
			}
		}
		
		return null;		
	}
	
	/**
	 * Creates one attachment-class item per reaction of the parent, each with a fresh random id as
	 * both document and immutable id and linked back through the parent's immutable id. Recipients
	 * are the parent's participants, and fromEmail chooses the email or chat reaction type.
	 * getReactionName reads each reaction's date, so every reaction here needs one.
	 */
	public List<CdsItem> generateMessageReactions(CdsLoadFileItem parentLoadFileItem, boolean fromEmail) {
		CdsItem parent = parentLoadFileItem.getItem();
		List<CdsItem> reactions = new ArrayList<>();
		for(CdsConversationReaction reaction : parent.getReactions()) {
			CdsItem reactionItem = new CdsItem();
			String id = UUID.randomUUID().toString().replace("-","");
			reactionItem.setDocumentId(id);
			reactionItem.setImmutableId(id);
			reactionItem.setConversationId(parent.getConversationId());
			reactionItem.setModernParentId(parent.getImmutableId());
			reactionItem.setFileClass(CdsFileClassType.ATTACHMENT);
			reactionItem.setConversationMimeType(CdsConversationMimeType.REACTION);
			reactionItem.setLocation(parent.getLocation(), getReactionName(reaction));
			reactionItem.setCustodian(AddressUtils.renderShort(reaction.getAuthor()));
			if (fromEmail) {
				reactionItem.setTeamsMessageType(CdsTeamsMessageType.EMAIL_REACTION);
			} else {
				reactionItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CHAT_REACTION);
			}
			
			reactionItem.setSender(reaction.getAuthor());
			reactionItem.setRecipients(parent.getParticipants());
			
			reactionItem.setContent(reaction.getContent());

			reactionItem.setDate(reaction.getDateTime());
			reactions.add(reactionItem);
		}
		return reactions;
	}
		
	private void generateParentMessageIds(CdsItem item) {
		Set<String> parentMessageIds = new LinkedHashSet<>();
		String itemContentHtml = "<html><body>" + item.getContent() + "</body></html>";
		
		Document copilotHtml = Jsoup.parse(itemContentHtml);
        Elements links = copilotHtml.select("a");
		
		for (Element link : links) {
			String href = link.attr("href");
			if (!href.equals("")) {
				try {
					String[] path = new URL(href).getPath().split("/");
					parentMessageIds.add(path[path.length - 1]);
				} catch (Exception e) {
					LOGGER.error("Unable to parse teams co-pilot link",e);
				}
				
			}
		}
		item.setParentMessageIds(parentMessageIds);
	}
	
	/**
	 * Appends " UTC" to fill the pattern's zone field and tries, in order, the zero-padded 12-hour
	 * pattern, the unpadded one, and a default parse of the raw text. Null or blank input returns
	 * null; when every attempt fails the error is logged and null is returned.
	 */
	private DateTime parseUsUtcDateTime(String dateTime,boolean withSeconds) {
		if (dateTime == null || dateTime.trim().isEmpty()) {
			return null;
		}
		
		try {
			return DateTime.parse(dateTime + " UTC", DateTimeFormat.forPattern("MM/dd/yyyy hh:mm" + (withSeconds ? ":ss" : "")  + " a z"));
		} catch (Exception e) {
			try {
				return DateTime.parse(dateTime + " UTC", DateTimeFormat.forPattern("M/d/yyyy h:mm" + (withSeconds ? ":ss" : "")  + " a z"));
			} catch (Exception e1) {
				try {
					return DateTime.parse(dateTime);
				} catch (Exception e2) {
					LOGGER.error("Cannot parse dateTime " + (withSeconds ? "wih seconds " : "") + dateTime,e2);
				}
			}
		}

		return null;
	}
	
	private DateTime parseMessageDateTime(String dateTime) {
		return parseUsUtcDateTime(dateTime, false);
	}
	
	private DateTime parseReactionDateTime(String dateTime) {
		return parseUsUtcDateTime(dateTime,true);
	}
	
	/**
	 * Keys are the trimmed visible texts of ".file__link" elements, which are compared against
	 * anchor hrefs; when two links share a text, the later id wins.
	 */
	private Map<String,String> buildFileLocationIdMap(Element message) {
		Map<String,String> fileLocationIdMap = new HashMap<String,String>();
	    Elements fileLinks = message.select(".file__link");
	    
	    for (Element fileLink : fileLinks) {
	    	fileLocationIdMap.put(fileLink.text().trim(),fileLink.attr("id"));
	    }
	    
	    return fileLocationIdMap;
	}
	
	/**
	 * Joins the reaction's date in UTC, its author and its content with ": ".
	 */
	private String getReactionName(CdsConversationReaction reaction) {
		return reaction.getDateTime().withZone(DateTimeZone.UTC) + ": " + reaction.getAuthor() + ": " + reaction.getContent();
	}
	
	/**
	 * Branches are tried in order: Yammer class, system message, channel message with team and
	 * channel names, Copilot question, Copilot answer, then the general case. In the general case
	 * one recipient is rendered by address; any other count, zero included, shows as "[n
	 * recipients]" with n counting non-system recipients only.
	 */
	public static String getChatMessageName(CdsItem message) {
		if (message.getItemClass() == null) {
			return "Unknown";
		} else if (message.getItemClass().startsWith("IPM.Yammer.")) {
			return message.getPrintableDate() + ": " + AddressUtils.render(message.getSender()) + " -> " + message.getTeamsMessageType();
		} else if (message.isSystemMessage()) {
			return message.getPrintableDate() + ": " + message.getSystemMessageType().getEventName();
		} else if (message.getConversationMimeType() == CdsConversationMimeType.CHANNEL_MESSAGE && message.getChannelName() != null && message.getTeamName() != null) {
			return message.getPrintableDate() + ": " + AddressUtils.render(message.getSender()) + " -> " + message.getChannelName();
		} else if (message.getTeamsMessageType() == CdsTeamsMessageType.COPILOT_QUESTION) {
			return message.getPrintableDate() + ": " + AddressUtils.render(message.getSender()) + " -> Copilot in " + message.getCopilotApplication();
		} else if (message.getTeamsMessageType() == CdsTeamsMessageType.COPILOT_ANSWER) {
			return message.getPrintableDate() + ": Copilot in " + message.getCopilotApplication() + " -> " + AddressUtils.render(message.getRecipients());
		}
		
		String recipientsDisplay;
		Set<InternetAddress> participants = message.getRecipients();
		if (participants.size() == 1) {
			recipientsDisplay = AddressUtils.render(participants.stream().iterator().next());
		} else {
			recipientsDisplay = "[" + message.getNonSystemRecipientsCount() + " recipients]"; 
		}
		
		return message.getPrintableDate() + ": " + AddressUtils.render(message.getSender()) + " -> " + recipientsDisplay;
	}
	
	private String getFormattedConversationId(String conversationId) {
		return conversationId.replaceAll("[^a-zA-Z0-9-]+", "");
	}
	
	/**
	 * Does nothing when the message has no ".message__content"; otherwise its visible text becomes
	 * the system message and the script CDATA supplies the JSON.
	 */
	private void setSystemMessageData(CdsItem item, Element messageElement, String conversationType, List<InternetAddress> recipientsPreview) {
		String cdata = extractCdataFromScript(messageElement);
		Element messageContent = messageElement.selectFirst(".message__content");
		if (messageContent != null) {
			String messageContentText = messageContent.text();
			setSystemMessageData(item,cdata,messageContentText,conversationType, recipientsPreview);
		}
	}
	
	private void setSystemMessageData(CdsItem item, String content, String messageContentText, String conversationType, List<InternetAddress> recipientsPreview) {
		
		if (content != null) {
			try {
				JsonObject contentJson = gson.fromJson(content, JsonObject.class);
				String parsedMessageSubType = null;
				if (contentJson.has("MessageSubType")) {
					parsedMessageSubType = contentJson.get("MessageSubType").getAsString();
				} 
				String parsedConversationType = null;
				if (contentJson.has("ConversationType")) {
					parsedConversationType = contentJson.get("ConversationType").getAsString();
				} 
				
				// Scope, type and MIME type are set before ItemData is read, so they stay set even
				// when the later ItemData parsing fails.
				setSystemMessageDataFromJson(item,parsedConversationType,parsedMessageSubType,conversationType);
				
				String itemData = null;
				if (contentJson.has("ItemData")) {
					itemData = contentJson.get("ItemData").getAsString();
				} 
				
				if (itemData != null) {
					JsonObject itemDataObject = gson.fromJson(itemData, JsonObject.class);
					if (itemDataObject != null) {
						int recipientIndex = 0;

						// Maps internal ids to preview addresses by position: with preview [S, A,
						// B], "from" id x and "to" ids [y, z], the result is x→S, y→A, z→B.
						// Entries without internalId share the key "unknown" and overwrite each
						// other.
						Map<String, InternetAddress> idToAddress = new HashMap<String, InternetAddress>();

						String senderId = "unknown";

						if (itemDataObject.has("from")) {
							JsonObject fromObj = itemDataObject.get("from").getAsJsonObject();
							if (fromObj.has("internalId")) {
								senderId = fromObj.get("internalId").getAsString();
							}
						}
						
						if (recipientsPreview != null) {
							idToAddress.put(senderId, recipientsPreview.get(recipientIndex));
							recipientIndex++;
						}

						JsonArray toArray = null;
						if (itemDataObject.has("to")) {
							toArray = itemDataObject.get("to").getAsJsonArray();

							for (JsonElement jsonElement : toArray) {
								JsonObject obj = jsonElement.getAsJsonObject();

								String recipientId = "unknown";
								if (obj.has("internalId")) {
									recipientId = obj.get("internalId").getAsString();
								}
								
								// "to" entries beyond the preview list's length get no address and
								// are then left out of the body.
								if (recipientsPreview != null && recipientIndex < recipientsPreview.size()) {
									idToAddress.put(recipientId, recipientsPreview.get(recipientIndex));
									recipientIndex++;
								}
							}
						}

						String itemDataContent = itemDataObject.get("content").getAsString();
						if (itemDataContent != null) {
							item.setContent(getSystemMessageBody(item, messageContentText, idToAddress, itemDataContent));
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("Unable to parse content", e);
			}
		}
	}
	
	

	/**
	 * Text not starting with "<" is kept as is. Markup is summarized: generic and plain system
	 * types get an Event line from the first tag, other types get the type's default text, and a
	 * Value line follows when a <value> is found. An Initiator line is added for the first
	 * <initiator> and a Target line for every <target>, each only when its id maps to an address.
	 */
	private String getSystemMessageBody(CdsItem item, String systemMessage, Map<String, InternetAddress> idToAddress, String itemDataContent) {
		StringBuilder message = new StringBuilder();
		
		if (systemMessage == null) {
			systemMessage = itemDataContent;
		}
		
		if (systemMessage.startsWith("<")) {
			if(item.getSystemMessageType().equals(CdsSystemMessageType.GENERIC) || 
			item.getSystemMessageType().equals(CdsSystemMessageType.SYSTEM_MESSAGE)) {
				Matcher tagMatcher = tagXmlPattern.matcher(systemMessage);
				if (tagMatcher.find()) {
					message.append("\n").append(iu.getFormattedString("ConvertPurviewCdsOperation.Event", tagMatcher.group(1)));
				}
			} else {
				String convertedSystemMessage = CdsSystemMessageType.getSystemMessageContent(item.getSystemMessageType(),item.getSystemMessageScope());
				message.append(convertedSystemMessage);
			}
			
			
			Matcher valueMatcher = valueXmlPattern.matcher(systemMessage);
			if (valueMatcher.find()) {
				message.append("\n").append(iu.getFormattedString("ConvertPurviewCdsOperation.Value", valueMatcher.group(1)));
			}	
		} else {
			message.append(systemMessage);
		}
		
		Matcher initiatorMatcher = initiatorXmlPattern.matcher(itemDataContent);
		if (initiatorMatcher.find()) {
			String itiatorId = initiatorMatcher.group(1);
			InternetAddress iniatorAddress = idToAddress.get(itiatorId);
			if(iniatorAddress != null) {
				message.append(" \n").append(iu.getFormattedString("ConvertPurviewCdsOperation.Initiator", AddressUtils.render(iniatorAddress)));
			}
		}
		
		Matcher targetMatcher = targetXmlPattern.matcher(itemDataContent);
		while (targetMatcher.find()) {
			String itiatorId = targetMatcher.group(1);
			InternetAddress targetAddress = idToAddress.get(itiatorId);
			if(targetAddress != null) {
				message.append(" \n").append(iu.getFormattedString("ConvertPurviewCdsOperation.Target", AddressUtils.render(targetAddress)));
			}
		}
		
		return message.toString();
	}
	
	/**
	 * ConversationType from the JSON wins: P2PChat or GroupChat give scope 2, Channel gives 1,
	 * anything else 0. Without it, the caller's type is used, with "Group" giving 2 and "Channel"
	 * 1. A missing MessageSubType gives the GENERIC type.
	 */
	private void setSystemMessageDataFromJson(CdsItem item, String conversationLevel, String messageType, String conversationType) {
		int level = 0;
		if (conversationLevel != null) {
			if(conversationLevel.equalsIgnoreCase("P2PChat") || conversationLevel.equalsIgnoreCase("GroupChat")) {
				level = 2;
			} else if(conversationLevel.equalsIgnoreCase("Channel")) {
				level = 1;
			}
		} else {
			if (conversationType.equalsIgnoreCase("Group")) {
				level = 2;
			} else if (conversationType.equalsIgnoreCase("Channel")) {
				level = 1;
			}
		}
		item.setSystemMessageScope(level);
		if (messageType == null) {
			item.setSystemMessageType(CdsSystemMessageType.GENERIC);
		} else {
			item.setSystemMessageType(CdsSystemMessageType.getType(messageType));
		}
		item.setConversationMimeType(CdsConversationMimeType.SYSTEM_MESSAGE);
	}
	
	/**
	 * Parses the string as a full document and walks its body; if anything throws, the raw string
	 * is returned instead.
	 */
	private String getMessageContent(CdsItem item, String contents, StringBuilder sb) {
		try {
			Document doc = Jsoup.parse(contents);
			Element body = doc.body();
			return getMessageContent(item, body, sb);
		} catch (Exception e) {
			return contents;
		}
	}
	
	/**
	 * Walks child nodes depth first and appends text to sb with no separators, so
	 * "<p>a</p><p>b</p>" gives "ab". The whole builder is returned, including text added before
	 * this call.
	 */
	private String getMessageContent(CdsItem item, Node contentNode, StringBuilder sb) {
		if (contentNode == null) {
			return "";
		}
		
		List<Node> children = contentNode.childNodes();
		for (Node node : children) {
			if (Element.class.isInstance(node)) {
				Element child = (Element) node;
				String childStyle = child.attr("style");
				
				// Only the exact inline spellings "display:none" and "visibility:hidden" are
				// recognized; a matching element is skipped with its whole subtree.
				if(childStyle.contains("display:none") || childStyle.contains("visibility:hidden")) {
					continue;
				}
				
				// Elements with child elements are recursed into, so their own text nodes are
				// still appended in document order.
				if(!child.children().isEmpty()) {
					getMessageContent(item,child,sb);
					continue;
				}
				
				String childText = child.text();
				// Leaf text that is itself markup is cleaned with the relaxed safelist and walked
				// like any other content, so escaped HTML in a message renders as text.
				if(childText.startsWith("<") && childText.endsWith(">")) {
					
					// Inner text is itself HTML markup: sanitize it and parse it as a body fragment
					String htmlText = Jsoup.clean(childText, Safelist.relaxed());
					Element textElement =  Jsoup.parseBodyFragment(htmlText).body();
					getMessageContent(item,textElement,sb);
					
				} else if(child.tagName().equals("a")) {
		            String linkText = parseElementLink(child, childText);
		            sb.append(linkText);
				} else if (child.tagName().equals("img")) {
	                parseElementImage(item, child, sb);
				} else {
					if(!childText.trim().isEmpty()) {
						sb.append(childText);
					}
				}
			} else if (TextNode.class.isInstance(node)) {
				sb.append(((TextNode)node).text());
			} 
		} 
		return sb.toString();
	}
	
	private String parseElementLink(Element child, String childText) {
		String href = child.attr("href");
		String linkText;
		if(childText.trim().isEmpty() || href.equals(childText)) {
			linkText = href;
		} else {
			linkText = childText + " {" + href + "}";
		}
		return linkText;
	}
	
	/**
	 * Emoji images are rendered through getEmoji. Data-URI images are decoded into an embedded
	 * attachment named by title, or alt when title is empty, and add no text. Other images append
	 * "name {src}".
	 */
	private void parseElementImage(CdsItem cdsItem, Element child, StringBuilder sb) {
		String itemType = child.attr("itemtype");
		
		String imageSrc = child.attr("src");
		String imageName = child.attr("title");
		
		if (imageName.isEmpty()) {
			imageName = child.attr("alt");
		}
		
		if(itemType.equals("http://schema.skype.com/Emoji")) {
			String emoji = getEmoji(child);
			sb.append(emoji);
		} else if (imageSrc.startsWith("data:")) {
			String dataTypeContent = imageSrc.substring("data:".length());
			String[] dataTypeContentSplits = dataTypeContent.split(",");
			// The payload is the part after the first comma; a base64 marker after the media type
			// selects Base64 decoding, otherwise the payload is percent-decoded. A decoding
			// failure stores the raw payload bytes.
			if (dataTypeContentSplits.length > 1) {
				String data = dataTypeContentSplits[1];
				byte[] dataBytes;
				try {
					String dataType = dataTypeContentSplits[0];
					String[] dataTypeSplits = dataType.split(";");
					
					if (dataTypeSplits.length > 1 && dataTypeSplits[1].equalsIgnoreCase("base64")) {
						// Strip line breaks before using the basic decoder
						dataBytes = Base64.getDecoder().decode(data.replace("\n", "").replace("\r", ""));
					} else {
						dataBytes = URLDecoder.decode(data, "UTF-8").getBytes(StandardCharsets.UTF_8);
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot decode embedded data", e);
			    	dataBytes = data.getBytes(StandardCharsets.UTF_8);
				}
				cdsItem.addEmbeddedAttachment(imageName, dataBytes);
			}
		} else {
			sb.append(imageName).append(" {").append(imageSrc).append("}");
		}
	}

	private String getEmojiFromReaction(String emojiReaction) {
		return getEmojiFromReaction(emojiReaction, false, false);
	}
	
	/**
	 * Strips one leading "+" and trims. A name without "_" is tried against the default icon
	 * table, then Unicode character names, then ICU extended names. A "hex_name" form is read as a
	 * code point plus name. Every path returns the lowercase name, with "+" in front and the
	 * rendered character after a space only when those flags are set. Example: "+like" gives
	 * "like".
	 */
	private String getEmojiFromReaction(String emojiReaction, boolean addLeadingPlus, boolean addTrailingRenderCharacter) {
		if(emojiReaction == null || emojiReaction.trim().equals("")) {
			return "";
		}
		
		String emoji = emojiReaction;
		
		if(emoji.startsWith("+")) {
			emoji = emoji.substring(1);
		}
		emoji = emoji.trim();
		
		int codePoint = -1; 
		String leadingPlus = addLeadingPlus ? "+" : "";
		String[] split = emoji.split("_");
		if (split.length == 1) {
			String teamsDefaultIcon = teamsDefaultIcons.get(split[0]);
			if (teamsDefaultIcon != null) {
				return leadingPlus + emoji.toLowerCase() + (addTrailingRenderCharacter ? " " + teamsDefaultIcon : "");
			}
			String c = UnicodeUtils.getInstance().getCharFromName(emoji);
			if (c != null) {
				return leadingPlus + emoji.toLowerCase() + (addTrailingRenderCharacter ? " " + c : "");
			}
			codePoint = UCharacter.getCharFromExtendedName(split[0].toUpperCase());

			if (codePoint == -1) {
				return leadingPlus + emoji.toLowerCase();
			}
			
			return leadingPlus + split[0].toLowerCase() + (addTrailingRenderCharacter ? " " + UCharacter.toString(codePoint) : "");
		}

		try {
			codePoint = Integer.decode("0x"+split[0]);
			return leadingPlus + split[1].toLowerCase() + (addTrailingRenderCharacter ? " " + UCharacter.toString(codePoint) : "");
		} catch (Exception e) {
			// A non-hex first part makes Integer.decode throw, and the whole lowercase string,
			// underscores included, is returned.
			return leadingPlus + emoji.toLowerCase();
		}
	}
	
	/**
	 * When alt does not start with the Unicode replacement character it already holds a usable
	 * glyph, and "title alt" is returned. Otherwise the glyph is looked up by the names in title,
	 * alt without parentheses and itemid, then as a hex code point before the first "_" of itemid
	 * or an ICU extended name, with "title {itemid}" as the last resort.
	 */
	private String getEmoji(Element emojiElement) {
		String emoji = null;
		String itemId = emojiElement.attr("itemid");
		String title = emojiElement.attr("title");
		String alt = emojiElement.attr("alt");
		
		if(!alt.startsWith("\uFFFD")){
			return title + " " + alt;
		}
		
		emoji = UnicodeUtils.getInstance().getCharFromName(title);
	    if (emoji == null) {
			emoji = UnicodeUtils.getInstance().getCharFromName(alt.replace("(", "").replace(")", ""));			
		}
		if(emoji == null) {
			emoji = UnicodeUtils.getInstance().getCharFromName(itemId);
		}
		
		if(emoji != null) {
			return title + " " + emoji;
		}
		
		String[] split = itemId.split("_");
		int codePoint = -1;
		
		try {
			codePoint = Integer.decode("0x"+split[0]);
		} catch (Exception e) {
			codePoint = UCharacter.getCharFromExtendedName(itemId);			
		}

		emoji = UCharacter.toString(codePoint);
		
		if (emoji != null) {
			return title + " " + emoji;
		}
		
		return title + " {" + itemId + "}";
	}
}
