/*
 * Takes items from a shared deque and sends each one to Elasticsearch as its own index request,
 * with the item GUID as the document id and evaluated metadata values, plus optional text, as the
 * body. The run loop ends when setDoneProducing has been called and the deque is empty, or when
 * stopTriggered is seen after a poll. Each indexed item increments the shared counter and is
 * reported to the callback.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

public class ElasticSearchExportConsumerWriter implements Runnable {

	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(ElasticSearchExportConsumerWriter.class);
	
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
	
	public ElasticSearchExportConsumerWriter(BlockingDeque<Item> items, 
			ElasticsearchClient esClient,
			String index,
			boolean exportText, 
			int maxTextSize, 
			List<MetadataItem> metadata,
			AtomicInteger itemsGeneratedMetadata,
			Set<String> rubyFieldNames,
			ItemExportCallback callback) {
		
		this.items = items;
		this.esClient = esClient;
		this.index = index;
		this.exportText = exportText;
		this.maxTextSize = maxTextSize;
		this.metadata = metadata;
		this.itemsGeneratedMetadata = itemsGeneratedMetadata;
		this.rubyFieldNames = rubyFieldNames;
		this.callback = callback;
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
				Item item = items.poll(1,TimeUnit.SECONDS);
				// Checked after the poll, so a stop can take up to a second to be seen, and an
				// item just polled is dropped unprocessed.
				if(stopRequested){
					return;
				}
				if(item != null){
					consume(item);
				}
			}
		} catch(InterruptedIOException ex)	{
			//Interrupted
			LOGGER.info("Metadata export thread interrupted",ex);
			return;
		} catch (IOException e) {
			// An IOException from an index request ends the whole thread, leaving any remaining
			// items unprocessed.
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
	
	void consume(Item item) throws IOException{
		Map<String,Object> document = new HashMap<>();
		for(MetadataItem metadataItem : metadata){
			Object metadataItemRepresentation = null;
			try{
				// Values go into the document exactly as evaluated, with no conversion, so their
				// serialization is left to the client.
				metadataItemRepresentation = MetadataItemUtils.evaluateUnformatted(metadataItem, item, rubyFieldNames);
			}
			catch(Exception e){
				// A failing field stores its exception message rather than dropping the item.
				metadataItemRepresentation = e.getMessage();
			}
			document.put(metadataItem.getName(), metadataItemRepresentation);
		}
		if(exportText) {
			StringBuilder itemText = new StringBuilder();
			boolean fullTextExtracted = ItemsUtils.copyItemText(item, itemText, maxTextSize, "");
			document.put("_doc_text", itemText.toString());
			if(!fullTextExtracted) {
				document.put("_doc_text_trimmed", true);
			}
		}
		// One blocking request per item; because the id is the GUID, exporting the same item again
		// to the same index replaces its document.
		esClient.index(i -> i
			.index(index)
			.id(item.getGuid())
			.document(document)
		);
		// Counted and reported only after the index call returns without throwing.
		itemsGeneratedMetadata.incrementAndGet();
		callback.onItemProcessed(item, false);
	}

}
