package com.ralravia.automate.workflow.core.utils.loadfile;

import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiMessage;
import com.aspose.email.SaveOptions;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.exceptions.DocIdErrorListener;
import com.ralravia.automate.workflow.core.utils.cds.AddressUtils;
import com.ralravia.automate.workflow.core.utils.cds.CdsAttachmentType;
import com.ralravia.automate.workflow.core.utils.cds.CdsConversationMimeType;
import com.ralravia.automate.workflow.core.utils.cds.CdsConversationSource;
import com.ralravia.automate.workflow.core.utils.cds.CdsFileClassType;
import com.ralravia.automate.workflow.core.utils.cds.CdsItem;
import com.ralravia.automate.workflow.core.utils.cds.CdsTeamsMessageParser;
import com.ralravia.automate.workflow.core.utils.cds.CdsUtils;

import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Load File Item definition specifically for use with CDS Packages.
 * 
 *
 */
public abstract class CdsLoadFileItem extends LoadfileItem {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsLoadFileItem.class);
	private CdsItem item = null;
	private boolean detachRegularAttachments = false;
	private boolean stubModernAttachments = false;
	
	/**
	 * 
	 * Creates a new instance of {@link CdsLoadFileItem}
	 * 
	 * @param docId document ID of the item, this will be used as both the Id and ArchiveId in loadfiles
	 * @param item a {@link CdsItem} object that represents the source item
	 * @param fieldValueMap a map of field names to values for any additional loadfile fields requested
	 * @param convertEmailsToEmlRfc5322 whether or not to convert emails to EML when writing them into the package
	 * @param detachRegularAttachments whether or not "regular" attachment types should have their data stripped
	 * @param stubModernAttachments whether or not "modern" attachment types should have their data stripped
	 */
	public CdsLoadFileItem(String docId, CdsItem item, Map<String, String> fieldValueMap, boolean convertEmailsToEmlRfc5322, boolean detachRegularAttachments, boolean stubModernAttachments) {
		// The item must not be null, because the family ID, location and file class are all read
		// from it here.
		super(docId, item.getFamilyId(), item.getLocation(), String.valueOf(item.getFileClass()), fieldValueMap, convertEmailsToEmlRfc5322);
		this.item = item;
		this.detachRegularAttachments = detachRegularAttachments;
		this.stubModernAttachments = stubModernAttachments;
	}
	
	@Override
	public void setLocation(String location) {
		// A top-level item has no enclosing messages, so the list of others is empty.
		setLocation(location, new String[]{});
	}
	
	/**
	 * Sets the relative location within the package structure for the native file for this item.  CDS packages
	 * can have message attachments, so for an attachment you pass in a single string for the parent then a string for
	 * each message backwards until you reach a top-level item
	 * @param location name of the native file
	 * @param others locations of the enclosing messages, from the nearest parent up to the top-level item
	 */
	public void setLocation(String location, String... others) {
		// The CdsItem builds the combined path first, and the superclass is then given that
		// result, so both copies of the location stay in step.
		item.setLocation(location, others);
		super.setLocation(item.getLocation());
	}
	
	@Override
	public boolean write(Loadfile loadfile, Document xmlDocument, Element documentsXmlElement,
			ZipOutputStream zipOutputStream, DocIdErrorListener errorListener) throws IOException {
		boolean resultOk = true;
		
		// Conversations and reactions have no native file, so nothing is written to the zip stream
		// and no MD5 is calculated for them.
		if(item.getConversationMimeType() != null) {
			// Conversation containers return before any native-file handling. Their children are
			// still written, and the result is false if any child failed.
			if(item.getConversationMimeType() == CdsConversationMimeType.CHANNEL_CONVERSATION || item.getConversationMimeType() == CdsConversationMimeType.CHAT_CONVERSATION || item.getConversationMimeType() == CdsConversationMimeType.YAMMER_CONVERSATION) {
				// Write our item into the load file
				writeXml(loadfile, xmlDocument, documentsXmlElement, null, item.getNativeExportPath(), true, item.isDuplicateItem());
				
				// Write any children of the conversation as well
				for(LoadfileItem child : children) {
					boolean childResultOk = child.write(loadfile, xmlDocument, documentsXmlElement, zipOutputStream, errorListener);
					resultOk = resultOk && childResultOk;
				}
				
				return resultOk;
			}
			else if(item.getConversationMimeType() == CdsConversationMimeType.REACTION) {
				// Write our item into the load file
				writeXml(loadfile, xmlDocument, documentsXmlElement, null, item.getNativeExportPath(), true, item.isDuplicateItem());
				// A reaction has no children written here and always reports success.
				return true;
			}
		}
		
		String md5Hash = null;
		// Assume that no native file gets copied, in case an exception is encountered.
		// This is set back to false once a file has been copied.
		boolean skipNativeFile = true;
		
		try (InputStream inputStream = getInputStream()) {
			// Anything that is not a readable .msg file goes through this branch: a precomputed
			// MD5, a generated conversation rebuilt as EML, or a plain copy with the hash worked
			// out during the copy.
			if(inputStream == null || item.getNativeExportPath() == null || !item.getNativeExportPath().endsWith(".msg")) {
				if(md5 != null && md5.length() > 0) {
					md5Hash = md5;
					// When an MD5 is already known, the file is copied without hashing again. With
					// no stream, the known hash is still recorded but no native file is written.
					if(inputStream != null) {
						copyStream(inputStream, zipOutputStream);
						skipNativeFile = false;
					}
				} else if (item.getFileClass() == CdsFileClassType.CONVERSATION && item.getConversationSource() == CdsConversationSource.GENERATED){
					MapiMessage generatedChatMessage = null;
					try {
						// The addresses are placeholders; updateMapiMessage then replaces the
						// sender and the recipients with the item's own data.
						generatedChatMessage = new MapiMessage("placeholder@example.com", "placeholder@example.com", "", item.getContent(), 1);
						updateMapiMessage(generatedChatMessage);
						saveMapiStream(generatedChatMessage, zipOutputStream, SaveOptions.getDefaultEml()); 
						skipNativeFile = false;
					} finally {
						// The MapiMessage is closed even when saving fails.
						if (generatedChatMessage != null) CdsUtils.closeMapiMessage(generatedChatMessage);
					}
				} else if (inputStream != null) {
					md5Hash = copyHashStream(inputStream, zipOutputStream);
					skipNativeFile = false;
				}
			} else {
				MapiMessage mapiMessage = null;

				try {
					// Generated items get their body, subject and participants rebuilt from the item data
					if(item.getConversationSource() == CdsConversationSource.GENERATED) {
						// The loaded message is edited in place. A load failure is recorded on the
						// item, but packaging goes on and the message is loaded again further
						// down.
						mapiMessage = CdsUtils.loadEmail(inputStream);

						if (mapiMessage != null) {
							mapiMessage.setBodyContent(item.getContent(), 1);
							mapiMessage.setSubject(CdsTeamsMessageParser.getChatMessageName(item));
							updateMapiMessage(mapiMessage);

							if (item.isCopilotItem()) {
								// The attachments are copied into a new list first, because
								// removing them while iterating over the live collection would
								// change it during the loop.
								List<MapiAttachment> attachments = new ArrayList<MapiAttachment>(mapiMessage.getAttachments());
								for (MapiAttachment mapiAttachment : attachments) {
									if (CdsUtils.isCopilotCardAttachment(mapiAttachment)
											|| mapiAttachment.getDisplayName().equalsIgnoreCase("TeamsChat")) {
										mapiMessage.getAttachments().removeMapiAttachment(mapiAttachment);
									}
								}
							}
						} else {
							LOGGER.warn("Could not load native msg file "+item.getNativeExportPath());
							item.setFailureMessage("Cannot load email");
							item.setFailureDetail("Email could not be loaded: "+
									item.getNativeExportPath());
						}
					}
					
					// Gather names of child attachment items which need to be stubbed out
					// in accordance with the flags set.
					List<String> stubAttachmentNames = new ArrayList<>();
					// Only CdsLoadFileItem children with an item can be stubbed, matched by name.
					// A child whose attachment type matches both flags is added twice.
					for(LoadfileItem child : children) {
						if(child instanceof CdsLoadFileItem) {
							CdsItem childCdsItem = ((CdsLoadFileItem)child).item;
							if(childCdsItem != null) {
								if(detachRegularAttachments && CdsAttachmentType.REGULAR.equals(childCdsItem.getAttachmentType())) {
									stubAttachmentNames.add(child.getName());
								}
								if(stubModernAttachments && CdsAttachmentType.MODERN.equals(childCdsItem.getAttachmentType())) {
									stubAttachmentNames.add(child.getName());
								}
							}
						}
					}
					
					// For non-generated items, this is the first point at which the message is
					// loaded.
					if(mapiMessage == null) {
						mapiMessage = CdsUtils.loadEmail(inputStream);
					}
					
					// The sender and the sent-representing fields are both overwritten, so the
					// package shows the item's sender and not the one stored in the file.
					if(mapiMessage != null && item.getSender() != null) {
						mapiMessage.setSenderName(item.getSender().getPersonal());
						mapiMessage.setSentRepresentingName(item.getSender().getPersonal());
						mapiMessage.setSenderEmailAddress(item.getSender().getAddress());
						mapiMessage.setSenderSmtpAddress(item.getSender().getAddress());
						mapiMessage.setSentRepresentingEmailAddress(item.getSender().getAddress());
					}
					
					// EML conversion takes care of detaching and stubbing itself, using the names
					// gathered above.
					if(convertToEml) {
						String sender = AddressUtils.render(item.getSender());
						copyStreamAsEml(mapiMessage, zipOutputStream, sender, detachRegularAttachments, stubAttachmentNames);
						skipNativeFile = false;
					} else {
						// The message is loaded again only when detaching or stubbing is requested
						// and no message was loaded above.
						if((detachRegularAttachments || stubModernAttachments) && (mapiMessage == null)) {
							mapiMessage = CdsUtils.loadEmail(inputStream);
						}
						// When detaching or stubbing, the attachments are cleared or replaced
						// before the message is saved into the archive.
						if(mapiMessage != null) {
							if(detachRegularAttachments) {
								// Clearing happens before the stubs are added, so detaching
								// removes every attachment and only the named stubs are put back.
								mapiMessage.getAttachments().clear();
							}
							// If we are stubbing any attachments, we'll swap them out for tiny, 1 byte size files
							for(String stubAttachment : stubAttachmentNames) {
								mapiMessage.getAttachments().add(stubAttachment, new byte[]{0});
							}
							saveMapiStream(mapiMessage, zipOutputStream, SaveOptions.getDefaultMsgUnicode());
							skipNativeFile = false;
						} else {
							// The message could not be read, so the original native file is copied as is
							// and a warning is logged.
							LOGGER.warn("Cannot read email MSG, id: "+item.getDocumentId());
							// A fresh stream is opened here, because the first one may already
							// have been consumed by the loads above.
							copyStream(getInputStream(), zipOutputStream);
							skipNativeFile = false;
						}
					}
				} finally {
					if(mapiMessage != null) {
						CdsUtils.closeMapiMessage(mapiMessage);
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure is recorded on the item and makes the result false, but the XML row and
			// the children are still written.
			item.setFailureMessage("Cannot package native file");
			item.setFailureDetail("Error packaging native file, "+ExceptionUtils.getStackTrace(e));
			resultOk = false;
			
			if(errorListener != null) {
				errorListener.onError(docId, "Cannot package native file", e, false);
			}
			else {
				LOGGER.warn("Cannot package native file for DocID "+docId,e);
			}
		}
		finally {
			// This is the same set of container types handled at the start, which write their own
			// XML row. Every other item, reactions included, reaches this point.
			if(item.getConversationMimeType() != CdsConversationMimeType.CHANNEL_CONVERSATION && item.getConversationMimeType() != CdsConversationMimeType.CHAT_CONVERSATION && item.getConversationMimeType() != CdsConversationMimeType.YAMMER_CONVERSATION) {
				// Write our item into the load file
				writeXml(loadfile, xmlDocument, documentsXmlElement, md5Hash, item.getNativeExportPath(), skipNativeFile, item.isDuplicateItem());
			}
		}
		
		// Write out any of our child items
		for(LoadfileItem child : children) {
			boolean childResultOk = child.write(loadfile, xmlDocument, documentsXmlElement, zipOutputStream, errorListener);
			resultOk = resultOk && childResultOk;
		}
		
		return resultOk;
	}

	/**
	 * The item's sender must not be null, since its address is read without a check.
	 */
	private void updateMapiMessage(MapiMessage mapiMessage) {
		String senderAddress = item.getSender().getAddress();
		try {
			mapiMessage.setSenderEmailAddress(senderAddress);
		} catch (Exception e) {
			// If this fails, the item must not be lost, so the address is normalized to make sure it goes through.
			String normalizedEmailAddress = senderAddress.replaceAll("[^A-Za-z0-9]", "_") + "@placeholder.local";
			LOGGER.warn("Invalid email address " + senderAddress + ", normalized to " + normalizedEmailAddress);
			mapiMessage.setSenderEmailAddress(normalizedEmailAddress);
		}
		mapiMessage.setSenderName(item.getSender().getPersonal());
		// Existing recipients are replaced by the item's participants. With no participants, the
		// message ends up with no recipients at all.
		mapiMessage.getRecipients().clear();
		Set<InternetAddress> participants = item.getRecipients();
		if (participants == null) {
			LOGGER.warn("Loadfile item "+docId+" has no participants");
		} else {
			for (InternetAddress participant : participants) {
				mapiMessage.getRecipients().add(participant.getAddress(), participant.getPersonal(), 1);
			}
		}
		if (item.getDate() != null) {
			mapiMessage.setDeliveryTime(item.getDate().toDate());
			mapiMessage.setClientSubmitTime(item.getDate().toDate());
		}
	}

	/**
	 * Gets a reference to the {@link CdsItem} which represents the full details of the item being added as a line in the load file.
	 * @return reference to underlying {@link CdsItem} tied to this {@link CdsLoadFileItem}
	 */
	public CdsItem getItem() {
		return item;
	}

	/**
	 * Indicates whether or not regular type attachments should be detached from the item's binary.
	 * @return true if regular type attachments should be detached from the item's binary when added to the package
	 */
	public boolean isDetachRegularAttachments() {
		return detachRegularAttachments;
	}

	/**
	 * Indicates whether or not modern type attachments should be stubbed in the item's binary.
	 * @return true if modern type attachments should be stubbed in the item's binary when added to the package
	 */
	public boolean isStubModernAttachments() {
		return stubModernAttachments;
	}

	/**
	 * Sets a reference to the {@link CdsItem} full of details concerning this load file item.  The {@link CdsItem} will be used to provide details in either
	 * a load completion/failure/in-progress status report(s) or to the appropriate columns in the final load file sent off to the end-user.
	 * 
	 * @param item reference to the {@link CdsItem} tied to this {@link CdsLoadFileItem}
	 */
	public void setItem(CdsItem item) {
		this.item = item;
	}

	/**
	 * Sets the flag indicating whether or not regular type attachments should be detached from the item's binary.  When regular type attachments are detached,
	 * they will be stripped of the data contained within when added to the final package.
	 * 
	 * @param detachRegularAttachments true if regular type attachments should be detached when added to the package.
	 */
	public void setDetachRegularAttachments(boolean detachRegularAttachments) {
		this.detachRegularAttachments = detachRegularAttachments;
	}

	/**
	 * Sets the flag indicating whether or not modern type attachments should be stubbed in the item's binary.  When modern type attachments are stubbed,
	 * they will be stripped of the data contained within when added to the final package.
	 * 
	 * @param stubModernAttachments true if modern type attachments should be stubbed when added to the package.
	 */
	public void setStubModernAttachments(boolean stubModernAttachments) {
		this.stubModernAttachments = stubModernAttachments;
	}
}
