/*
 * Reads an export zip that contains PST files and serves individual messages out of them. The
 * constructor opens the zip, loads every .pst entry as a PersonalStorage and walks each folder
 * tree, indexing messages by internet message ID into lists of MessageRef. getInputStream assigns
 * one unused reference to each item and writes that message into memory through
 * CountingCrcOutputStream. It also caches the message's byte size and CRC by entry ID, so getSize
 * and getCrc return values only after getInputStream has run for the same item. close releases the
 * storages and then the zip.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.aspose.email.FolderInfo;
import com.aspose.email.FolderInfoCollection;
import com.aspose.email.KnownPropertyList;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiPropertyCollection;
import com.aspose.email.MessageInfo;
import com.aspose.email.MessageInfoCollection;
import com.aspose.email.PersonalStorage;
import com.aspose.email.PersonalStorageLoadOptions;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.loadfile.CountingCrcOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PurviewExportPst extends PurviewExportFile {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewExportPst.class);

	/**
	 * Maps an internet message ID to every copy found, in load and folder-walk order. An ID stored
	 * in several folders or PSTs yields a list longer than one.
	 */
	private final Map<String, List<MessageRef>> messages = new HashMap<>();
	private final List<PersonalStorage> psts = new ArrayList<>();
	private final ZipFile zipFile;
	/**
	 * Keyed by PST entry ID and filled by getInputStream. putIfAbsent keeps the first measurement.
	 */
	private final Map<String, Long> messageToSize;
	private final Map<String, Long> messageToCrc;
	/**
	 * Entry IDs already handed to some item. The set is shared across calls, so no two items
	 * receive the same copy.
	 */
	private final Set<String> seenMessageRefIds;

	public PurviewExportPst(Path filePath) throws IOException {
		super();
		zipFile = new ZipFile(filePath.toFile());
		messageToSize = new HashMap<>();
		messageToCrc = new HashMap<>();
		seenMessageRefIds = new HashSet<>();
		init();
	}

	private void init() throws IOException {
		PersonalStorageLoadOptions loadOptions = new PersonalStorageLoadOptions();
		// Entry streams are left open for the storages, which stay in use until close. The
		// storages are opened read-only.
		loadOptions.setLeaveStreamOpen(true);
		loadOptions.setWritable(false);

		Enumeration<? extends ZipEntry> entries = zipFile.entries();

		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Only entries that are not directories and end in .pst, in any letter case, are
			// loaded. Every other entry is ignored.
			if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".pst")) {
				psts.add(PersonalStorage.fromStream(zipFile.getInputStream(entry), loadOptions));
			}
		}

		for (PersonalStorage pst : psts) {
			FolderInfo rootFolder = pst.getRootFolder();
			buildMessages(rootFolder, pst);
		}
	}

	/**
	 * Depth-first walk that indexes a folder's messages before descending into its subfolders. A
	 * repeated internet message ID is logged but appended rather than replaced, so a message found
	 * in two PSTs ends up as a two-element list. Messages lacking the ID are logged and left out
	 * of the index, so no item can reach them.
	 */
	private void buildMessages(FolderInfo folder, PersonalStorage pst) {
		MessageInfoCollection contents = folder.getContents();
		if (!contents.isEmpty()) {
			for (MessageInfo message : contents) {
				MapiPropertyCollection properties = message.getProperties();
				MapiProperty messageId = properties.getProperty(KnownPropertyList.INTERNET_MESSAGE_ID);
				if (messageId != null) {
					String internetMessageId = String.valueOf(messageId.getValue());
					if (messages.containsKey(internetMessageId)) {
						LOGGER.warn("MapiMessage with the same internet message ID already exists: " + internetMessageId);
					}

					List<MessageRef> messageRefs = messages.get(internetMessageId);
					if (messageRefs == null) {
						messageRefs = new ArrayList<>();
					}

					messageRefs.add(new MessageRef(pst, message.getEntryIdString()));
					messages.put(internetMessageId, messageRefs);
				} else {
					LOGGER.warn("Internet message ID does not exist");
				}
			}
		}

		FolderInfoCollection subFolders = folder.getSubFolders();
		if (!subFolders.isEmpty()) {
			for (FolderInfo subFolder : subFolders) {
				buildMessages(subFolder, pst);
			}
		}
	}

	/**
	 * An item that already carries a reference ID gets that same reference back, so repeated calls
	 * for one item stay stable. For an ID with references A and B, the first item gets A and the
	 * second gets B, both are flagged as duplicates, and a third gets null.
	 */
	private synchronized MessageRef getUniqueMessageRef(CdsItem cdsItem, List<MessageRef> messageRefs) {
		if (cdsItem.getMessageRefId() != null) {
			for (MessageRef messageRef : messageRefs) {
				if (messageRef.getId().equals(cdsItem.getMessageRefId())) {
					return messageRef;
				}
			}
		}

		// Otherwise hand out the first reference not yet assigned to another item,
		// marking the item as a duplicate when the message ID is shared
		for (MessageRef messageRef : messageRefs) {
			if (!seenMessageRefIds.contains(messageRef.getId())) {
				seenMessageRefIds.add(messageRef.getId());
				cdsItem.setMessageRefId(messageRef.getId());

				if (messageRefs.size() > 1) {
					cdsItem.setDuplicateItem(true);
				}

				return messageRef;
			}
		}

		return null;
	}

	@Override
	public InputStream getInputStream(CdsItem cdsItem) throws IOException {
		String internetMessageId = cdsItem.getInternetMessageId();
		if (internetMessageId == null) {
			return null;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream(8192);
		CountingCrcOutputStream countingCrcOutputStream = new CountingCrcOutputStream(stream);
		List<MessageRef> messageRefs = messages.get(internetMessageId);
		if (messageRefs == null) {
			return null;
		}
		MessageRef messageRef = getUniqueMessageRef(cdsItem, messageRefs);

		if (messageRef == null) {
			return null;
		}

		// Saving and the cache updates run under the same lock as reference selection. The size is
		// the byte count written into the buffer.
		synchronized (this) {
			messageRef.getPst().saveMessageToStream(messageRef.getId(), countingCrcOutputStream);
			messageToSize.putIfAbsent(messageRef.getId(), (long) stream.size());
			messageToCrc.putIfAbsent(messageRef.getId(), countingCrcOutputStream.getCrc());

			// Return a separate copy of the buffered message
			return new ByteArrayInputStream(stream.toByteArray());
		}
	}

	@Override
	public Long getSize(CdsItem cdsItem) throws IOException {
		String internetMessageId = cdsItem.getInternetMessageId();
		if (internetMessageId == null) {
			return null;
		}

		String messageRefId = cdsItem.getMessageRefId();
		if (messageRefId != null && messageToSize.containsKey(messageRefId)) {
			return messageToSize.get(messageRefId);
		}

		return null;
	}

	@Override
	public Long getCrc(CdsItem cdsItem) throws IOException {
		String internetMessageId = cdsItem.getInternetMessageId();
		if (internetMessageId == null) {
			return null;
		}

		String messageRefId = cdsItem.getMessageRefId();
		if (messageRefId != null && messageToCrc.containsKey(messageRefId)) {
			return messageToCrc.get(messageRefId);
		}

		return null;
	}

	@Override
	public boolean hasItem(CdsItem cdsItem) {
		String internetMessageId = cdsItem.getInternetMessageId();
		if (internetMessageId == null) {
			return false;
		}

		return messages.containsKey(internetMessageId);
	}

	@Override
	public void close() throws IOException {
		for (PersonalStorage pst : psts) {
			try {
				pst.close();
			} catch (Exception e) {
				LOGGER.error("Unable to close PST", e);
			}
		}

		try {
			zipFile.close();
		} catch (Exception e) {
			LOGGER.error("Unable to close zip", e);
		}
	}
}
