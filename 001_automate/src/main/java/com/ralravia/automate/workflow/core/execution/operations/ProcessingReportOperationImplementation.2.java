package com.ralravia.automate.workflow.core.execution.operations;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import nuix.Case;
import nuix.Item;

import org.apache.commons.io.FileUtils;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

    private transient String stageName = null;

    transient private ConcurrentHashMap<String,Long> largeTextFilesSize;

    private transient List<Case> cases;

    public synchronized void itemProcessed(Item processedItem, String stageName) {
        String mimeType="unknown";
        String pathName = "N/A";
        if(processedItem!=null){
            mimeType=processedItem.getType().getName();

        }

        // The stage key gets the suffix "_asis"; a null item is counted under the type "unknown".
        trackItemProcessedRegular(mimeType,stageName+"_asis");
    }

    public  synchronized void itemProcessed(String stageName){
        trackItemProcessedStage(stageName+"_asis");

    }

    private void closeAdditionalCases(){
        for(Case currentCase:cases){
            // The case held by the execution context is left open; only the other cases in the
            // list are closed.
            if(currentCase != executionContext.nuixCase) {
                try{
                    LOGGER.info("Closing case " + currentCase.getLocation());
                    this.stageName = iu.getFormattedString(
                            "ProcessingReportOperation.Stage.ClosingCase",
                            currentCase.getName());
                    currentCase.close();
                }
                catch(Throwable e) {
                    LOGGER.error("Cannot close case.",e);
                }
            }
        }
    }


    private long getItemTextSize(Item item) {
        long size = 0;
        try {
            // A size cached for this GUID is returned as is, without reading the text again.
            Long fileSize = largeTextFilesSize.get(item.getGuid());
            if (fileSize != null) {
                size = fileSize;
            } else {
                // prefer the size of the stored text file, fall back to the text length
                try {
                    if (item.getTextObject().isStored()) {
                        size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
                    }
                } catch (Throwable e) {
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("Cannot get text size from stored path");
                    }
                }

                // A stored file of zero bytes also falls through to the in-memory text length.
                if (size == 0) {
                    size = item.getTextObject().length();
                }

            }

        }  catch (Exception e) {
            LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
        }   //OutofMemoryError
        catch (OutOfMemoryError e){
            LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
            size = getItemAuditedSize(item);
        }
        // The result is cached per GUID even when it is 0 after an exception, so later calls reuse
        // that value instead of retrying.
        largeTextFilesSize.put(item.getGuid(),size);
        return size;
    }

    private long getItemAuditedSize(Item item) {
        long size = 0;
        try {
            size = item.getAuditedSize();
        } catch (Throwable e) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Cannot get audited size of item " + item.getGuid(),e);
            }
        }
        return size;
    }

    private long getIsItemNonEmbeddedAttachment(Item item){

        // Top-level items have no ancestor to count, so they return 0.
        if(item.isTopLevel()){
            return 0;
        }

        long count = 0;


        Item parent = (Item) item.getParent();
        // Walks up the ancestors, stopping at the first top-level one, counting each audited email
        // or calendar ancestor; for example an attachment of a zip inside an email counts 1.
        while(parent!=null){

            if(parent.isAudited()) {
                String kind = parent.getKind().getName();
                //if parent is an email or calendar entry then it is a non-emebdded attachment
                if (kind.equals("email") || kind.equals("calendar")) {
                    count=count+1;
                }
            }

            if(parent.isTopLevel()){
                break;
            }

            parent = (Item) parent.getParent();
        }

        return count;
    }

    private long getItemFileSize(Item item) {
        long size = 0;
        try {
            size = item.getFileSize();
        } catch (Throwable e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get file size of item " + item.getGuid(), e);
            }
        }
        return size;
    }

    String getExtension(Item item) {
        String value = "";
        // For this OLE2 type the extension is taken from the item name after the last dot; a name
        // with no dot yields the whole name.
        if (item.getType().toString().equals("application/vnd.ms-ole2")) {
            String[] splits = item.getName().split("\\.");
            value = splits[splits.length - 1];
        } else {
            value = item.getCorrectedExtension();
            if( value == null || value.length()==0){
                value = item.getOriginalExtension();
            }
        }
        if (value != null && value.length() != 0) {
            // Keeps only the text before the first occurrence of the exact sequence ";?=&".
            String[] splits = value.split(";\\?=&");
            value = splits[0];
        } else {
            value = "[n/a]";
        }
        // Values over 20 characters are cut to 20 and marked with "...", so a 25-character value
        // becomes 23 characters.
        if (value.length() > 20) {
            value = value.substring(0, 20) + "...";
        }
        return value;
    }
}
