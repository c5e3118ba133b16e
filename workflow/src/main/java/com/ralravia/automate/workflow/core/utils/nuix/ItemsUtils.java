package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.CustomDeduplicationField;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.Case;
import nuix.Communication;
import nuix.Item;
import nuix.ProductionSetItem;

import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility traits for Nuix Items handling.
 */
public class ItemsUtils {
    private static final Logger log = LoggerFactory.getLogger(ItemsUtils.class);
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ItemsUtils.class);

    /**
     * ItemsUtils instance.
     */
    private static ItemsUtils instance = null;
    /**
     * Retrieve ItemsUtils instance creating a new one if it doesn't exist.
     * @return ItemsUtils instance.
     */
    public static synchronized ItemsUtils getInstance() {
        if (instance == null) {
            instance = new ItemsUtils();
        }
        return instance;
    }

    /**
     * Copy text from a Reader object to a StringBuffer
     *
     * @param reader    TextObject reader.
     * @param stringBuffer   String buffer where text will be copied.
     * @param maxSize   Max buffer read size.
     * @param suffixTrim    Text to append if the text is trimmed due to max length reached.
     * @return  Whether the whole text was copied without trimming.
     */
    public static boolean copyItemText(Reader reader, StringBuilder stringBuffer, long maxSize, String suffixTrim) throws IOException {
        long totalReadSize = 0;
        int readSize;
        boolean trimmed = false;
        // Text is read in chunks of 1,048,576 chars. For example, with maxSize 1,500,000 and a
        // longer text, the first read copies 1,048,576 chars and the second copies only 451,424
        // before the suffix is added.
        char[] buffer = new char[1048576]; // 1 MB buffer
        do {
            readSize = reader.read(buffer);
            if (readSize == -1) {
                // End of input before the limit means nothing was cut. A text of exactly maxSize
                // chars also ends here and returns true without the suffix.
                return true;
            }
            if (readSize + totalReadSize > maxSize) {
                // This cast is within int range because the remaining room is never more than one
                // buffer read.
                readSize = (int)(maxSize - totalReadSize);
                trimmed = true;
            }
            stringBuffer.append(buffer,0, readSize);
            totalReadSize += readSize;
        } while (!trimmed);
        // The suffix is added only on the trimmed path, after exactly maxSize chars of text.
        stringBuffer.append(suffixTrim);
        return false;
    }

    /**
     * Write item properties to a StringBuilder.
     *
     * @param item  Item to get properties from.
     * @param stringBuilder Output string buffer.
     * @param maxSize   Max size.
     * @param suffixTrim    Max size suffix.
     * @return  Whether all properties were written without trimming.
     */
    public static boolean getItemPropertiesToString(Item item, StringBuilder stringBuilder, long maxSize, String suffixTrim) {
        String line;
        long length = 0;
        boolean overflow = false;
        long remainingCharacters;
        for (Map.Entry<String, Object> entry : item.getProperties().entrySet()){
            String propertyName = entry.getKey();
            // Concatenating with "" turns a null value into the text "null" rather than throwing.
            String propertyValue = entry.getValue() + "";
            line = propertyName + ":\t" + propertyValue + "\n";
            remainingCharacters = maxSize - length;
            // The limit counts whole "name:\ttvalue\n" lines, newline included. The line that
            // crosses the limit is cut, so the output before the suffix is exactly maxSize chars
            // long.
            if (line.length() > remainingCharacters) {
                line = line.substring(0, (int)remainingCharacters);
                overflow = true;
            }
            stringBuilder.append(line);
            length += line.length();
            // Properties after the cut line are dropped. The order of the lines follows the
            // iteration order of the property map.
            if (overflow) {
                stringBuilder.append(suffixTrim);
                break;
            }
        }
        return !overflow;
    }

    /**
     * Get custom metadata field from item as String.
     *
     * @param item  Item.
     * @param metadataFieldName Custom metadata field name.
     * @param defaultValue  Default value to append to StringBuilder in case the field is not found.
     * @param stringBuilder StringBuilder to write value to.
     * @param maxSize   Max size.
     * @param suffixTrim    Max size suffix.
     * @return Whether trimmed or not.
     */
    public static boolean getItemMetadataFieldToString(Item item, String metadataFieldName, String defaultValue, StringBuilder stringBuilder, long maxSize, String suffixTrim){
        Object result = item.getCustomMetadata().get(metadataFieldName);
        if (result == null){
            // A missing field writes the default value and reports "not trimmed", whatever the
            // length of the default value.
            stringBuilder.append(defaultValue);
            return false;
        } else {
            String metadataValue = result.toString();
            long length = metadataValue.length();
            if ( length< maxSize) {
                stringBuilder.append(metadataValue);
                return false;
            } else {
                // The value is cut to maxSize chars and the suffix is appended after it.
                stringBuilder.append(metadataValue, 0, (int) maxSize);
                stringBuilder.append(suffixTrim);
                return true;
            }
        }
    }

    /**
     * Copy text from item into a StringBuilder.
     *
     * @param item  Item to get text from.
     * @param stringBuilder StringBuilder to write text to.
     * @param maxSize   Max allowed size for the returned string.
     * @param suffixTrim    String to append to result if content are truncated.
     * @return  Whether the whole content was copied without trimming.
     */
    public static boolean copyItemText(Item item, StringBuilder stringBuilder, long maxSize, String suffixTrim) throws IOException {
        try {
            // The lambda can only write to an effectively final holder; it defaults to true so
            // that a callback that never runs counts as "not trimmed".
            final AtomicBoolean atomicBoolean = new AtomicBoolean(true);
            if (item.getTextObject().isAvailable()) {
                item.getTextObject().usingText(
                        reader -> {
                            atomicBoolean.set(copyItemText(reader, stringBuilder, maxSize, suffixTrim));
                            return null;
                        });
            } else {
                // Items without text fall back to a listing of their properties, subject to the
                // same size limit and suffix.
                atomicBoolean.set(getItemPropertiesToString(item, stringBuilder, maxSize, suffixTrim));
            }

            return atomicBoolean.get();
        } catch (IOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get text for item " + item.getGuid(), e);
            }
            // IOExceptions are passed on to the caller; only other failures fall through to the
            // getReader() retry below.
            throw e;
        } catch (Throwable t) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get text for item " + item.getGuid() + " with usingText()", t);
            }
            // Fall back to getReader() when usingText() failed
            if (item.getTextObject().isAvailable()) {
                Reader reader = item.getTextObject().getReader();
                return copyItemText(reader, stringBuilder, maxSize, suffixTrim);
            } else {
                return getItemPropertiesToString(item, stringBuilder, maxSize, suffixTrim);
            }
        }
    }

    /**
     * Extract email headers from item to a String.
     *
     * @param item  Item.
     * @return  Headers as a String.
     */
    public static String getCommunicationHeader(Item item) {
        Communication communication = item.getCommunication();
        StringBuilder sb = new StringBuilder();
        appendCommunicationParticipant(sb, "From", communication.getFrom());
        DateTime communicationDate = communication.getDateTime();
        if (communicationDate != null) {
            // The Sent line is written only when a date exists; headers that have no addresses are
            // omitted entirely.
            sb.append("Sent: " + FormattingUtils.dateTimeToEmailDateTimeString(communication.getDateTime()) + "\n");
        }
        appendCommunicationParticipant(sb, "To", communication.getTo());
        appendCommunicationParticipant(sb, "Cc", communication.getCc());
        appendCommunicationParticipant(sb, "Bcc", communication.getBcc());
        return sb.toString();
    }

    /**
     * This writes one line in the form "Name: a; b; c", or nothing at all when the list is empty.
     */
    private static void appendCommunicationParticipant(StringBuilder sb, String name, List<Address> addresses) {
        boolean first;
        if (addresses.size() > 0) {
            first = true;
            for (Address address : addresses) {
                if (first) {
                    sb.append(name + ": ");
                    first = false;
                } else {
                    sb.append("; ");
                }
                sb.append(address.toDisplayString());
            }
            sb.append("\n");
        }
    }

    /**
     * The flag is shared by all callers. Each long-running method resets it to false on entry, so
     * a stop only affects calls that are already running.
     */
    private static boolean stopRequested = false;

    public static void stopBackgroundTask() {
        stopRequested = true;
    }
    
    public static Map<String, Set<String>> getItemGuidToDocIdsDictionary(Case nuixCase, Set<Item> items) throws IOException {
        ItemsUtils.stopRequested = false;
        Map<String, Set<String>> result = new ConcurrentHashMap<>(items.size());
        // Initialize dictionary
        Partitioner<Item> itemsPartitioner = new FixedSizeChunkPartitioner<>(items, getPartitionerChunkSize(1000, null));
        Parallel.forEachPartitioned(itemsPartitioner,
                iterator -> {
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        String guid = item.getGuid();
                        // Keys are created up front, so later passes record doc IDs only for the
                        // requested items. A TreeSet keeps each item's doc IDs sorted and without
                        // duplicates.
                        result.put(guid, new TreeSet<>());
                    }
                },
                AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

        nuixCase.getProductionSets().forEach(
                productionSet -> {
                    // A stop skips the remaining production sets. A stop inside a partition skips
                    // only chunks that have not started yet.
                    if (ItemsUtils.stopRequested) {
                        return;
                    }
                    List<ProductionSetItem> productionSetItems = productionSet.getProductionSetItems();
                    final Partitioner<ProductionSetItem>
                            partitioner = new FixedSizeChunkPartitioner<>(
                            productionSetItems, getPartitionerChunkSize(1000, null));
                    Parallel.forEachPartitioned(partitioner,
                            iterator -> {
                                if (ItemsUtils.stopRequested) {
                                    return;
                                }
                                while (iterator.hasNext()) {
                                    ProductionSetItem productionSetItem = iterator.next();
                                    String guid = productionSetItem.getItem().getGuid();
                                    if (result.containsKey(guid)) {
                                        String docId = productionSetItem.getDocumentNumber().toString();
                                        Set<String> docIds = result.get(guid);
                                        docIds.add(docId);
                                    }
                                }
                            },
                        AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                });

        return result;
    }

    public static String getItemPath(Item item) {
        List<String> pathNames = item.getPathNames();
        // The last path name (the item itself) is dropped. For example,
        // ["Ev","a.pst","Inbox","msg"] gives "\Ev\a.pst\Inbox".
        return "\\" + String.join("\\", pathNames.subList(0, pathNames.size() - 1));
    }

    public static String getItemPathWithoutEvidenceName(Item item) {
        List<String> pathNames = item.getPathNames();
        if (pathNames.size() > 1) {
            // This also drops the evidence name, so the same example gives "\a.pst\Inbox". A path
            // with one name gives "\".
            return "\\" + String.join("\\", pathNames.subList(1, pathNames.size() - 1));
        } else {
            return "\\";
        }
    }

    /**
     * Find items and material descendants and return two lists: list of top level items and list of non top level items.
     *
     * @param itemSet: Set of items to find their material descendants and distribution of those to top level and non top level lists.
     * @return  List of sets of items: first set is list of top level items and the second set is a list of non top level items.
     */
    public static List<Set<Item>> findItemsAndMaterialDescendantsTopLevelVsNonTopLevel(Collection<Item> itemSet) {
        HashSet<Item> topLevelItems = new HashSet<>();
        HashSet<Item> nonTopLevelItems = new HashSet<>();
        if (!itemSet.isEmpty()) {
            // Track processed items by GUID, as different Item instances may represent the same item.
            HashSet<String> guidsProcessed = new HashSet<>();
            for (Item item: itemSet) {
                String itemGuid = item.getGuid();
                // An item already reached as a descendant of an earlier item is skipped, because
                // its audited descendants were already sorted into the two sets.
                if (guidsProcessed.contains(itemGuid)) {
                    continue;
                }
                if (item.isAudited()) {
                    if (item.isTopLevel()) {
                        topLevelItems.add(item);
                    } else {
                        nonTopLevelItems.add(item);
                    }
                }
                for (Item descendant: item.getDescendants()) {
                    String descendantGuid = descendant.getGuid();
                    if (!guidsProcessed.contains(descendantGuid) && descendant.isAudited()) {
                        if (descendant.isTopLevel()) {
                            topLevelItems.add(descendant);
                        } else {
                            nonTopLevelItems.add(descendant);
                        }
                    }
                    // Descendants are marked as processed even when they are not audited, so they
                    // are never reconsidered later.
                    guidsProcessed.add(descendantGuid);
                }
                guidsProcessed.add(itemGuid);
            }
        }
        List<Set<Item>> result = new ArrayList<>();
        result.add(topLevelItems);
        result.add(nonTopLevelItems);
        return result;
    }

    /**
     * Fins items and their descendants and return them in one single list.
     *
     * @param itemSet: Set of items to find their descendants.
     * @return: List containing item and its descendants.
     */
    public static Set<Item> findItemsAndDescendants(Collection<Item> itemSet) {
        if (itemSet.isEmpty()) {
            return Collections.emptySet(); // An empty set
        }
        HashSet<Item> result = new HashSet<>();
        for (Item item: itemSet) {
            // If the item was already added as a descendant, its descendants are already in the
            // set, so they are not fetched again.
            boolean isNewItem = result.add(item);
            if (isNewItem) {
                result.addAll(item.getDescendants());
            }
        }
        return result;
    }

    /**
     * Fins items and their material descendants and return them in one single list.
     *
     * @param itemSet: Set of items to find their descendants.
     * @return  List containing item and its material descendants.
     */
    public static Set<Item> findItemsAndMaterialDescendants(Collection<Item> itemSet) {
        if (itemSet.isEmpty()) {
            return Collections.emptySet(); // An empty set
        }
        HashSet<Item> result = new HashSet<>();
        // Track processed items by GUID, as different Item instances may represent the same item.
        HashSet<String> guidsProcessed = new HashSet<>();
        for (Item item: itemSet) {
            String itemGuid = item.getGuid();
            if (guidsProcessed.contains(itemGuid)) {
                continue;
            }
            if (item.isAudited()) {
                result.add(item);
            }
            // This is the same GUID-based walk as the top-level split above, without sorting
            // results into two sets.
            for (Item descendant: item.getDescendants()) {
                String descendantGuid = descendant.getGuid();
                if (!guidsProcessed.contains(descendantGuid) && descendant.isAudited()) {
                    // It hasn't been processed. Add it
                    result.add(descendant);
                }
                guidsProcessed.add(descendantGuid);
            }
            guidsProcessed.add(itemGuid);
        }
        return result;
    }

    private static String prependCustodian(String key, Item item) {
        String custodian = item.getCustodian();
        if (custodian == null) {
            return key;
        } else {
            // Example: custodian "Smith" and key "abc" give "Smith-abc". Items with no custodian
            // keep the bare key.
            return custodian + '-' + key;
        }
    }

    /**
     * These names are tried in array order, and the first present, non-empty value wins.
     */
    private static final String[] messageIdPropertyNames = {
            "Message-ID",
            "Mapi-Smtp-Message-Id",
            "X-Message-ID",
            "X-Mapi-Smtp-Message-Id",
            "Mapi-X-Message-Id",
            "Mapi-X-Smtp-Message-Id",
            "$MessageID",
            "PR_INTERNET_MESSAGE_ID"
    };

    private static final String[] mapiSearchKeyPropertyNames = {
            "Mapi-Search-Key",
            "X-Mapi-Search-Key"
    };

    public static String getItemKeyOrGuid(Item item, CustomDeduplicationField customDeduplicationField) {
        Map itemProperties = item.getProperties();
        String[] propertyNames;
        if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID ||
                customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5 ||
                customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5_CUSTODIAN) {
            propertyNames = messageIdPropertyNames;
        } else if (customDeduplicationField == CustomDeduplicationField.MAPI_SEARCH_KEY) {
            propertyNames = mapiSearchKeyPropertyNames;
        } else {
            LOGGER.error("Unimplemented custom deduplication field " + customDeduplicationField);
            // Other dedup fields give null; the callers in this class use the item's GUID
            // instead.
            return null;
        }
        for (String propertyName: propertyNames) {
            if (itemProperties.containsKey(propertyName)) {
                String itemKeyRepresentation;
                Object itemKey = itemProperties.get(propertyName);
                if (itemKey instanceof byte[]) {
                    // Binary property values are decoded as UTF-8 before the non-printable
                    // characters are stripped.
                    itemKeyRepresentation = new String((byte[]) itemKey, StandardCharsets.UTF_8);
                } else {
                    itemKeyRepresentation = itemProperties.get(propertyName).toString();
                }
                if (itemKeyRepresentation.length() > 0) {
                    // Remove non visible ASCII-7 characters
                    itemKeyRepresentation = itemKeyRepresentation.replaceAll("[^\\x20-\\x7e]", "");
                    if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5_CUSTODIAN) {
                        return prependCustodian(itemKeyRepresentation, item);
                    } else {
                        return itemKeyRepresentation;
                    }
                }
            }
        }
        // MD5 is the fallback only for the MD5 variants. The plain MESSAGE_ID and MAPI_SEARCH_KEY
        // modes go straight to the GUID.
        if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5 ||
                customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5_CUSTODIAN) {
            String md5 = item.getDigests().getMd5();
            if (md5 != null) {
                String itemKeyRepresentation = item.getDigests().getMd5();
                if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID_MD5_CUSTODIAN) {
                    return prependCustodian(itemKeyRepresentation, item);
                } else {
                    return itemKeyRepresentation;
                }
            }
        }
        // Fallback to item's GUID
        return item.getGuid();
    }

    public static Map<String, String> guidToKey(Collection<Item> items,
                                                CustomDeduplicationField customDeduplicationField,
                                                AtomicLong itemsProcessed) {
        ItemsUtils.stopRequested = false;
        // The caller's counter is reset here and then advanced once per item from the worker
        // threads, so it can be polled to report progress.
        itemsProcessed.set(0);
        Map<String, String> guidToKey = new ConcurrentHashMap<>();
        final Partitioner<Item>
                partitioner = new FixedSizeChunkPartitioner<>(items, getPartitionerChunkSize(1000, null));
        Parallel.forEachPartitioned(partitioner,
                iterator -> {
                    // The stop check runs only when a chunk starts; a chunk that has begun runs to
                    // its end.
                    if (ItemsUtils.stopRequested) {
                        return;
                    }
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        String guid = item.getGuid();
                        String key = getItemKeyOrGuid(item, customDeduplicationField);
                        guidToKey.put(guid, key != null ? key : guid);
                        itemsProcessed.incrementAndGet();
                    }
                },
                AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
        return guidToKey;
    }

    public static Set<Item> getItemsCustomDuplicates(Set<Item> originals, Set<Item> items, CustomDeduplicationField customDeduplicationField) {
        ItemsUtils.stopRequested = false;

        // Concurrent set, as the keys are added from several threads.
        Set<String> originalKeys = ConcurrentHashMap.newKeySet();
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(originals, getPartitionerChunkSize(1000, null));
        Parallel.forEachPartitioned(partitioner, iterator -> {
                    while (iterator.hasNext()) {
                        if (ItemsUtils.stopRequested) {
                            return;
                        }
                        Item item  = iterator.next();
                        String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                        originalKeys.add(itemKey != null ? itemKey : item.getGuid());
                    }
        }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

        Set<Item> duplicates = ConcurrentHashMap.newKeySet();
        partitioner = new FixedSizeChunkPartitioner<>(items, getPartitionerChunkSize(1000, null));
        Parallel.forEachPartitioned(partitioner, iterator -> {
                    while (iterator.hasNext()) {
                        if (ItemsUtils.stopRequested) {
                            return;
                        }
                        Item item  = iterator.next();
                        String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                        if (itemKey == null) {
                            itemKey = item.getGuid();
                        }
                        // Originals are never reported as duplicates of themselves. Items whose
                        // key fell back to their GUID can only match an original with the same
                        // GUID.
                        if (originalKeys.contains(itemKey) && !originals.contains(item)) {
                            duplicates.add(item);
                        }
                    }
                }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

        return duplicates;
    }

    public List<String> getPathNamesInsideFamily(Item item){
        List<String> pathNamesInsideFamily = new ArrayList<>();
        Item pathItem = item;
        // Names are collected from the item upward, innermost first. The top-level item's own name
        // is not included; a top-level item gives an empty list.
        while (pathItem != null && !pathItem.isTopLevel()){
            pathNamesInsideFamily.add(pathItem.getName());
            pathItem = pathItem.getParent();
        }
        return pathNamesInsideFamily;
    }

    /**
     * The custom names must be given innermost first and must reach exactly up to the top-level
     * item. An empty list matches only a top-level item.
     */
    public boolean hasPathNamesInsideFamily(Item item, List<String> customPathNames){
        Item pathItem = item;
        for (String customPathName : customPathNames) {
            if (pathItem != null) {
                String name = pathItem.getName();
                if (name != null && name.equals(customPathName)) {
                    pathItem = pathItem.getParent();
                } else {
                    return false;
                }
            } else{
                return false;
            }
        }
        return pathItem != null && pathItem.isTopLevel();
    }

    /**
     * Get a single item (not its descendants) audited size.
     *
     * @param item  Nuix item.
     * @return Nuix item audited size.
     */
    private long getItemAuditedSize(Item item) {
        long size = 0;
        try {
            // A failure to read the size counts as 0, so one bad item does not stop the total.
            size = item.getAuditedSize();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
            }
        }
        return size;
    }

    /**
     * Get the audited size of a set of Nuix items without considering the descendants.
     *
     * @param items Nuix items.
     * @return  Nuix audited size.
     */
    public long getItemsAuditedSize(Collection<Item> items) {
        LOGGER.info("Getting audited size for " + items.size() + " items");
        final Partitioner<Item>
                partitioner = new FixedSizeChunkPartitioner<>(items, getPartitionerChunkSize(1000, null));
        AtomicLong auditedSize = new AtomicLong();
        try {
            Parallel.forEachPartitioned(partitioner,
                    iterator -> {
                        while (iterator.hasNext()) {
                            Item item = iterator.next();
                            auditedSize.addAndGet(getItemAuditedSize(item));
                        }
                    },
                    AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
        } catch (Exception e) {
            // A failed parallel run is only logged, and the partial sum gathered so far is
            // returned.
            LOGGER.warn("Exception thrown while processing items", e);
        }
        return auditedSize.get();
    }

    public static int getPartitionerChunkSize(int defaultSize, Operation operation) {
        try {
            // This reads the property nuix.automate.parallel.<alias>.chunkSize. A null operation,
            // a missing property or a non-integer value all yield defaultSize.
            return Integer.parseInt(System.getProperty("nuix.automate.parallel." +
                    operation.getOperationAlias().getAlias() + ".chunkSize"));
        } catch (Exception e) {
            return defaultSize;
        }
    }
}
