/*
 * Takes items from a shared deque and builds, for each one, a map of evaluated metadata values,
 * optionally with the item's text, then puts that map onto a second deque for whatever drains it.
 * The run loop ends when setDoneProducing has been called and the item deque is empty, or as soon
 * as stopTriggered is seen. It pauses while the output deque holds more than
 * maxNumberOfPendingItems documents, so a slow reader holds back generation. Each built document
 * increments the shared counter and is reported to the callback.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

public class ElasticSearchExportConsumerGenerator implements Runnable {

	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(ElasticSearchExportConsumerGenerator.class);
	
	private BlockingDeque<Item> items;
	private Writer writer;
	private List<MetadataItem> metadata;
	private AtomicInteger itemsGeneratedMetadata;
	private boolean doneProducing = false;
	private boolean stopRequested=false;
	private Set<String> rubyFieldNames;
	private ItemExportCallback callback;
	private ElasticsearchClient esClient; 
	private String index;
	private boolean exportText;
	private int maxTextSize; 
	/**
	 * Output queue of generated documents; its size is what run throttles on.
	 */
	private BlockingDeque<Map<String,Object>> itemsMetadata;
	/**
	 * Threshold for the output queue: with a value of 100, the loop idles while 101 or more
	 * documents are waiting.
	 */
	private int maxNumberOfPendingItems;
	
	public ElasticSearchExportConsumerGenerator(BlockingDeque<Item> items, 
			BlockingDeque<Map<String,Object>> itemsMetadata,
			boolean exportText, 
			int maxTextSize, 
			List<MetadataItem> metadata,
			AtomicInteger itemsGeneratedMetadata,
			Set<String> rubyFieldNames,
			ItemExportCallback callback,
			int maxNumberOfPendingItems) {
		
		this.items = items;
		this.exportText = exportText;
		this.maxTextSize = maxTextSize;
		this.metadata = metadata;
		this.itemsGeneratedMetadata = itemsGeneratedMetadata;
		this.rubyFieldNames = rubyFieldNames;
		this.callback = callback;
		this.itemsMetadata = itemsMetadata; 
		this.maxNumberOfPendingItems = maxNumberOfPendingItems;
	}
	
	public void stopTriggered(){
		stopRequested=true;
	}
	
	@Override
	public void run() {
		LOGGER.info("Starting consumer");
		try{
			// Items queued before setDoneProducing are still drained, because the loop also runs
			// while the deque is non-empty.
			while(!doneProducing || items.size()>0){
				// Checked before each poll, so a stop abandons any items still queued.
				if(stopRequested){
					return;
				}
				
				// wait while too many generated documents are pending
				if(itemsMetadata.size()>maxNumberOfPendingItems) {
					// A 1 ms sleep before checking again; the stop flag is re-examined on every
					// pass.
					Thread.sleep(1);
					continue;
				}
				
				// The one-second timeout returns null when nothing arrives, so the loop can
				// re-check doneProducing and the stop flag at least once a second.
				Item item = items.poll(1,TimeUnit.SECONDS);
				if(item != null){
					consume(item);
				}
			}
		} catch(InterruptedIOException ex)	{
			//Interrupted
			LOGGER.info("Metadata export thread interrupted",ex);
			return;
		} catch (IOException e) {
			LOGGER.error("Error writing metadata",e);
			return;
		} catch (InterruptedException e) {
			LOGGER.info("Metadata export thread interrupted",e);
			return;
		}
		LOGGER.info("Exiting metadata export thread");
	}
	
	public void setDoneProducing(){
		this.doneProducing = true;
	}
	
	/**
	 * Turns a value into numbers, booleans, strings or a flat list of these. At root, collections
	 * and arrays become lists whose elements are converted with root false, so a nested collection
	 * collapses to its toString: [1, [2, 3]] becomes [1, "[2, 3]"]. Byte arrays become hex
	 * strings, other objects their toString, and null stays null.
	 */
	private Object convertToBaseType(Object metadataItemRepresentation, boolean root) {
		if (metadataItemRepresentation == null) return metadataItemRepresentation;
		// already base types
		if (metadataItemRepresentation instanceof Number ||
				metadataItemRepresentation instanceof Integer ||
				metadataItemRepresentation instanceof Long ||
				metadataItemRepresentation instanceof Double ||
				metadataItemRepresentation instanceof Boolean ||
				metadataItemRepresentation instanceof String) {
			return metadataItemRepresentation;
		}
		// list
		else if (metadataItemRepresentation instanceof Collection<?>) {
			if (!root) {
				return metadataItemRepresentation.toString();
			}
			List<Object> result = new ArrayList<>();
			for (Object sourceObject : (Collection<?>)metadataItemRepresentation) {
				result.add(convertToBaseType(sourceObject, false));
			}
			return result;
		}
		// array
		else if (metadataItemRepresentation instanceof Object[]) {
			if (!root) {
				return metadataItemRepresentation.toString();
			}
			List<Object> result = new ArrayList<>();
			for (Object sourceObject : (Object[])metadataItemRepresentation) {
				result.add(convertToBaseType(sourceObject, false));
			}
			return result;
		}
		// byte data
		else if (metadataItemRepresentation instanceof byte[]) {
			// A byte[] is not an Object[], so it reaches this branch at any depth.
			return FormattingUtils.encodeHexString((byte[])metadataItemRepresentation);
		}
		// other. let's turn into a base format
		else {
			return metadataItemRepresentation.toString();
		}
	}
	
	void consume(Item item) throws IOException{
		Map<String,Object> document = new HashMap<>();
		for(MetadataItem metadataItem : metadata){
			Object metadataItemRepresentation = null;
			try{
				metadataItemRepresentation = MetadataItemUtils.evaluateUnformatted(metadataItem, item, rubyFieldNames);
				metadataItemRepresentation = convertToBaseType(metadataItemRepresentation, true);
			}
			catch(Exception e){
				// A field that fails to evaluate does not drop the item; the exception message,
				// which may be null, becomes the field's value.
				metadataItemRepresentation = e.getMessage();
			}
			// If two metadata items share a name, the later one overwrites the earlier.
			document.put(metadataItem.getName(), metadataItemRepresentation);
		}
		// Put after the metadata fields, so the GUID replaces any field that is itself named _id.
		document.put("_id", item.getGuid());
		if(exportText) {
			StringBuilder itemText = new StringBuilder();
			boolean fullTextExtracted = ItemsUtils.copyItemText(item, itemText, maxTextSize, "");
			document.put("_doc_text", itemText.toString());
			// _doc_text_trimmed is only added when copyItemText returns false; otherwise the key
			// is absent.
			if(!fullTextExtracted) {
				document.put("_doc_text_trimmed", true);
			}
		}
		// On a capacity-bounded deque, add throws when it is full instead of waiting.
		itemsMetadata.add(document);
		// Counted and reported only once the document is queued.
		itemsGeneratedMetadata.incrementAndGet();
		callback.onItemProcessed(item, false);
	}

}
