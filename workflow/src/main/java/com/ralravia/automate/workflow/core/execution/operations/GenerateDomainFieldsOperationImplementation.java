package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.general.NuixEmailUtils;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Runs the domain extraction on a worker thread, one parallel pass over the scoped items, writing
 * each result to custom metadata, to a CSV file, or to both. Progress is reported as two stages,
 * and stageId only moves on once the pass ends.
 */
public class GenerateDomainFieldsOperationImplementation extends GenerateDomainFieldsOperation
{
    /**
     * The logger is taken from the parent operation class, so log lines show under that name and
     * not under this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDomainFieldsOperation.class);

    /***
     * Represents the current stage of the process
     */
    private transient String stageName;
    
    /***
     * Represents the number of items processed
     */
    private transient AtomicLong stageItems = new AtomicLong(0);
    
    /***
     * Total number of items to process
     */
    private transient AtomicLong stageTotalItems = new AtomicLong(0);
    
    /***
     * Represents the internal ID of the current stage
     */
    private transient int stageId;
    
    /***
     * Indicates number of phases required to process the items
     */
    private transient int stageCount;
    
    /***
     * Represents the type of the current stage
     */
    private transient StageType stageType;
    
    /***
     * Items included in the scope
     */
    private transient Set<Item> itemsToSearch;
    
    /***
     * Path to our CSV file
     */
    private transient String effectiveCsvPath;
    
    /***
     * Writes data to the CSV file
     */
    private transient BufferedWriter bufferedWriter;
    
    /***
     * Returns the names of the fields to generate
     */
    private String getFieldsToGenerate() {
        // Builds the human-readable list of enabled fields for the execution log only. Fields are
        // joined with "; " whatever separator the user chose, and an empty string is returned when
        // no field is enabled.
        List<String> fields = new ArrayList<>();
        if (fieldDomainsAll) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsAll"));
        }
        if (fieldDomainsFrom) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsFrom"));
        }
        if (fieldDomainsTo) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsTo"));
        }
        if (fieldDomainsCc) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsCC"));
        }
        if (fieldDomainsBcc) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsBCC"));
        }
        if (fieldRecipientsCount) {
            fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.RecipientCount"));
        }
        return String.join("; ", fields);
    }
    
    /***
     * Stores the domains and the recipients count of a single item
     */
    class Domains {
        Set<String> allDomains;
        Set<String> fromDomains;
        Set<String> toDomains;
        Set<String> ccDomains;
        Set<String> bccDomains;
        int recipientsCount = 0;
    }
    
    /***
     * Updates the custom metadata of the specified item
     * @param item Item to update
     * @param domains Reference to the generated domains
     */
    private void updateItemMetadata(Item item, Domains domains) {
        // A null Domains is ignored, so nothing is written for that item.
        if (domains != null) {
            ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();
            
            // Generate [All Domains] field value
            if (fieldDomainsAll) {
                // Values are copied into a TreeSet so the field lists domains in a stable, sorted
                // order no matter what order the addresses came in. FormattingUtils.join then caps
                // the result at maxFieldsLength.
                Set<String> sortedValues = new TreeSet<>(domains.allDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.AllDomains"), sortedValuesRepresentation);
            }
            
            // Generate domains of the [To] field
            if (fieldDomainsTo) {
                Set<String> sortedValues = new TreeSet<>(domains.toDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.ToDomains"), sortedValuesRepresentation);
            }

            // Generate domains of the [From] field
            if (fieldDomainsFrom) {
                Set<String> sortedValues = new TreeSet<>(domains.fromDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.FromDomains"), sortedValuesRepresentation);
            }
            
            // Generate domains of the [CC] field
            if (fieldDomainsCc) {
                Set<String> sortedValues = new TreeSet<>(domains.ccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.CCDomains"), sortedValuesRepresentation);
            }
            
            // Generate domains of the [BCC] field
            if (fieldDomainsBcc) {
                Set<String> sortedValues = new TreeSet<>(domains.bccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.BCCDomains"), sortedValuesRepresentation);
            }

            // Generate recipients count field
            if (fieldRecipientsCount) {
                // The count is stored as a number, not joined text, so the length limit and the
                // separator do not apply to it.
                itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.RecipientCount"), domains.recipientsCount);
            }
        }
    }
    

    @Override
    public void startTriggered() throws Exception {
        // Unpack necessary parameters
    	searchScope = executionContext.evalParameters(searchScope, this);
        separator = executionContext.evalParameters(separator, this);

        // Close all open tabs
        executionContext.closeAllTabs();
        
        // Two stages are counted: the parallel pass, and output finishing. getPercentageComplete
        // divides by this value, so it must be set before the worker thread starts.
        stageCount = 2;
        stageId = 0;
        stageItems.set(0);
        stageType = StageType.QUERY;

        startTriggerThread = new Thread(() -> {
            try
            {
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.ScopeQuery", searchScope));

                // Leave out items that have an exclusion
                String itemsToSearchQuery = NuixUtils.addAndQuery(searchScope, "has-exclusion:0");

                LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
                // Only items without an exclusion are searched. searchUnsorted returns them in no
                // set order, so the CSV row order is not defined.
                itemsToSearch = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
                LOGGER.info("Got " + itemsToSearch.size() + " items");

                addExecutionLog(iu.getNumeralString("GenerateDomainFieldsOperation.Log.ScopeCount", itemsToSearch.size()));
                
                // Stage 1 - Mapping items to DocIDs
                stageName = iu.getString("GenerateDomainFieldsOperation.Stage.MappingItemsToDocIDs");
                stageType = StageType.QUERY;
                stageItems.set(0);
                
                // Set stage description
                stageName = iu.getString("GenerateDomainFieldsOperation.Stage.BuildingFieldsValues");
                // stageTotalItems is the divisor for progress, so it is set to the scope size
                // before any item is counted.
                stageTotalItems.set(itemsToSearch.size());
                stageType = StageType.QUERY;
                
                // Exit if stop has been requested
                if (stopRequested) {
                    // A stop requested before output is opened ends the run here, so no CSV file
                    // is created.
                    trackStopped();
                    return;
                }
                
                // Configure and open the CSV file if the user has requested CSV file export
                if (resultsOutputCsv) {
                    LOGGER.info("Unpacking path: " + resultsCsvPath);
                    effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);
                    
                    // Attempt to create our buffered writer for our file; otherwise, track as error
                    try {
                        // Generate the full path to the file
                        File outputFile = new File(effectiveCsvPath);
                        
                        // Create parent folders if necessary
                        if (!outputFile.getParentFile().exists()) {
                            // The parent is found from the evaluated path. A bare file name with
                            // no folder part gives a null parent, and that NullPointerException is
                            // caught by the outer Throwable handler, not by the IOException
                            // handler.
                            outputFile.getParentFile().mkdirs();
                        }

                        // Configure our writer to write out a UTF8 BOM
                        bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8));
                        // The byte order mark is written first so spreadsheet tools read the UTF-8
                        // file correctly. It must come before the header.
                        bufferedWriter.write("\uFEFF");
                        
                        // Make a record of the actual path to our file
                        effectiveCsvPath = outputFile.getAbsolutePath();
                    } catch (IOException e) {
                        // The run ends in the ERROR state without running trackFinished, and the
                        // writer is not opened.
                        LOGGER.error("Cannot create file at default location.", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                    
                    // Attempt to write data to the file
                    try
                    {
                        // Write header row
                        writeCsvHeader();
                    } catch (IOException e) {
                        LOGGER.error("Cannot write data to output file", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                }

                // Log the separator, maximum field length and fields to generate
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.Separator", separator));
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.MaxFieldsLength", maxFieldsLength));
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.FieldsToGenerate", getFieldsToGenerate()));
                
                // Get partition items
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsToSearch, ItemsUtils.getPartitionerChunkSize(1000, this));
                
                try  {
                    // Process the partitions in parallel
                    Parallel.forEachPartitioned(partitioner, iterator ->
                    {
                        // Terminate current iterator if stop is requested 
                        if (stopRequested) {
                            // Throwing the stop exception out of the lambda is how the parallel
                            // run is cut short. It is caught below and turned into trackStopped.
                            throw new WorkflowExecutionStopRequested();
                        }

                        // Iterate partition items
                        while (iterator.hasNext())
                        {
                            Item itemToSearch = iterator.next();
                            
                            // Terminate current loop if stop is requested 
                            if (stopRequested) {
                                throw new WorkflowExecutionStopRequested();
                            }
                            
                            // Every item in scope is counted toward progress, including ones with
                            // no communication data and ones that fail.
                            stageItems.incrementAndGet();
                            
                            // A failure on one item is logged and skipped so the rest of the chunk
                            // keeps going. Only the stop exception leaves the loop.
                            try {
                                // Only items with communication data are processed
                                Communication communication = itemToSearch.getCommunication();
                                if (communication != null) {
                                    Domains domains = new Domains();
                                    
                                    // Get domains from all fields
                                    if (fieldDomainsAll) {
                                        // This is a list, not a set, so a domain that repeats
                                        // across To, From, CC and BCC is passed more than once.
                                        // Removing the repeats is left to getDomains.
                                        List<Address> allAddresses = new ArrayList<>();
                                        allAddresses.addAll(communication.getTo());
                                        allAddresses.addAll(communication.getFrom());
                                        allAddresses.addAll(communication.getCc());
                                        allAddresses.addAll(communication.getBcc());
                                        domains.allDomains = NuixEmailUtils.getDomains(allAddresses);
                                    }
                                    
                                    // Get domains from [To] field
                                    if (fieldDomainsTo) {
                                        domains.toDomains = new HashSet<>();
                                        domains.toDomains = NuixEmailUtils.getDomains(communication.getTo());
                                    }

                                    // Get domains from [From] field
                                    if (fieldDomainsFrom) {
                                        domains.fromDomains = new HashSet<>();
                                        domains.fromDomains = NuixEmailUtils.getDomains(communication.getFrom());
                                    }
                                    
                                    // Get domains from [CC] field
                                    if (fieldDomainsCc) {
                                        domains.ccDomains  = new HashSet<>();
                                        domains.ccDomains  = NuixEmailUtils.getDomains(communication.getCc());
                                    }
                                    
                                    // Get domains from [BCC] field
                                    if (fieldDomainsBcc) {
                                        domains.bccDomains  = new HashSet<>();
                                        domains.bccDomains  = NuixEmailUtils.getDomains(communication.getBcc());
                                    }

                                    // Get recipients count field
                                    if (fieldRecipientsCount) {
                                        // Addresses are gathered into a set, so an address in both
                                        // To and CC counts once. From is left out. For example, To
                                        // {a,b} plus CC {b} plus BCC {c} gives 3.
                                        Set<Address> recipients = new HashSet<>();
                                        recipients.addAll(communication.getTo());
                                        recipients.addAll(communication.getCc());
                                        recipients.addAll(communication.getBcc());
                                        domains.recipientsCount = recipients.size();
                                    }

                                    // Write to the item custom metadata
                                    if (resultsOutputCustomMetadata) {
                                        updateItemMetadata(itemToSearch, domains);
                                    }

                                    // Write to the CSV file
                                    if (resultsOutputCsv) {
                                        // writeToCsv is synchronized, so rows from parallel
                                        // workers never interleave. The metadata update above runs
                                        // without that lock.
                                        writeToCsv(itemToSearch, domains);
                                    }
                                }
                            } catch (Exception e) {
                                LOGGER.error("Cannot process item " + itemToSearch.getGuid() + ".", e);
                            }
                        }
                    }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                } catch (WorkflowExecutionStopRequested e) {
                    // Stop appropriately if user requested
                    trackStopped();
                    // On stop, the CSV writer is left open and no export parameters are published.
                    return;
                } catch (Exception e) {
                    // Any other failure from the parallel run is only logged. The operation still
                    // goes on to close the output and report FINISHED.
                    LOGGER.warn("Exception thrown while processing items", e);
                }
                
                // Proceed to the next stage & reset progress reporting fields
                stageId++;
                
                // Reset data to track our progress
                stageItems.set(0);
                stageTotalItems.set(itemsToSearch.size());
                
                // Report where the export was to if persist as export
                if (resultsOutputCsv) {
                    addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.OutputCSV", effectiveCsvPath));
                    // Closing flushes the buffered rows. Until now the file may hold only part of
                    // the output.
                    bufferedWriter.close();
                } else if (resultsOutputCustomMetadata) {
                    addExecutionLog(iu.getString("GenerateDomainFieldsOperation.Log.SetAsCustomMetadata"));
                }
                
                // Moves progress to stageId 2 of 2, so the overall value reaches 1.0 before the
                // finish state is set.
                stageId++;

                if (resultsOutputCsv) {
                    // Later operations can read these built-in parameters to locate the file
                    // written here. They are set only when CSV output ran.
                    executionContext.getExecutionBuiltInParameters().put(
                            trackParameter(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath)));
                    executionContext.getExecutionBuiltInParameters().put(
                            trackParameter(new StaticParameter("{last_export_folder}", new File(effectiveCsvPath).getParentFile().getAbsolutePath())));
                }

                trackFinished();
            } catch (Throwable e) {
                // Any uncaught error on the worker thread ends up here and marks the operation as
                // ERROR, so the caller sees the failure instead of a thread that dies silently.
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });
        
        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }
    
    /***
     * Generates the header row of the CSV file
     * 
     * @throws IOException
     */
    private void writeCsvHeader() throws IOException {
        // Enclose original item GUID value in quotes
        if (originalFieldGuid) {
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ItemGUID")));
        }
        // Enclose original item DocIDs value in quotes
        if (originalFieldDocIds) {
            // The comma before a column is written only when an earlier identifier column is
            // present. The domain columns below always add a leading comma, so when both
            // identifier columns are off, every row starts with an empty first cell.
            if (originalFieldGuid) bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ItemDocIDs")));
        }
        
        // Enclose all domains value in quotes
        if (fieldDomainsAll) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.AllDomains")));
        }
        
        // Enclose domains of the [To] field value in quotes
        if (fieldDomainsTo) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ToDomains")));
        }
        
        // Enclose domains of the [From] field value in quotes
        if (fieldDomainsFrom) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.FromDomains")));
        }
        
        // Enclose domains of the [CC] field value in quotes
        if (fieldDomainsCc) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.CCDomains")));
        }
        
        // Enclose domains of the [BCC] field value in quotes
        if (fieldDomainsBcc) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.BCCDomains")));
        }

        // Enclose recipients count value in quotes
        if (fieldRecipientsCount) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.RecipientCount")));
        }
    }
    
    /***
     * Generates and writes a single row for the CSV file
     * 
     * @param itemToUpdate Item to process
     * @param guidDomain Reference to the generated domains
     * @throws IOException
     */
    synchronized private void writeToCsv(Item itemToUpdate, Domains guidDomain) throws IOException { 
        // Every row starts with CRLF, so the header is never followed by a newline of its own, and
        // the file has no trailing newline.
        String itemGuid = itemToUpdate.getGuid();
        
        // Check we have domains to export
        Domains domains = guidDomain;
        if (domains != null) {
            // Create a new line
            bufferedWriter.write("\r\n");
            
            // Enclose original item GUID value in quotes
            if (originalFieldGuid) {
                bufferedWriter.write(FormattingUtils.encodeForCsv(itemGuid));
            }
            
            // Enclose original item DocIDs value in quotes
            if (originalFieldDocIds) {
                if (originalFieldGuid) bufferedWriter.write(",");
                StringBuilder docIds = new StringBuilder();
                boolean firstDocId = true;
                // An item in several production sets gets all its document numbers, joined by the
                // user separator in the order the production sets are returned.
                for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
                    if (firstDocId) {
                        firstDocId = false;
                    } else {
                        docIds.append(separator);
                    }
                    
                    docIds.append(productionSetItem.getDocumentNumber().toString());
                }
                bufferedWriter.write(FormattingUtils.encodeForCsv(docIds.toString()));
            }
            
            // Generate [All Domains] field value
            if (fieldDomainsAll) {
                Set<String> sortedValues = new TreeSet<>(domains.allDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            
            // Generate domains of the [To] field
            if (fieldDomainsTo) {
                Set<String> sortedValues = new TreeSet<>(domains.toDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }

            // Generate domains of the [From] field
            if (fieldDomainsFrom) {
                Set<String> sortedValues = new TreeSet<>(domains.fromDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            
            // Generate domains of the [CC] field
            if (fieldDomainsCc) {
                Set<String> sortedValues = new TreeSet<>(domains.ccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            
            // Generate domains of the [BCC] field
            if (fieldDomainsBcc) {
                Set<String> sortedValues = new TreeSet<>(domains.bccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }

            // Generate a recipients count field
            if (fieldRecipientsCount) {
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(String.valueOf(domains.recipientsCount)));
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        double stageProgress = 0;
        
        // If stage started, try to calculate progress for the current stage
        if(this.stageType != null && this.stageType.equals(StageType.BUILD_DICTIONARY) && this.stageTotalItems.get() != 0) {
            stageProgress = (double)this.stageItems.get() / this.stageTotalItems.get();
        } else if (this.stageTotalItems.get() != 0) {
            stageProgress = (double)this.stageItems.get() / this.stageTotalItems.get();
        }

        // We do stageCount stages total, so divide the current stage by the number of stages we do in total, then
        // add in the current stage progress scaled down to the weight of a stage
        double percentageComplete =  (stageProgress + this.stageId) / this.stageCount;

        // If we're not finished, don't let progress indicate as 100%
        if(executionState != ExecutionState.FINISHED) {
            // Until FINISHED, progress is capped below 100%. Once started, it is kept above 0%, so
            // the display shows that work is under way.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // If we're not in a 'not started' state, don't let progress indicate as 0%
        if(executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // A NaN value leaves out the percentage, and only the stage name and item count are shown.
        double percentageComplete = this.getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if(stageName != null && stageName.length() > 0) {
            if(result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }

        // The item count is shown only after at least one item has been counted. It resets to 0
        // between stages.
        if(stageItems.get() > 0) {
            if(result.length() > 0) {
                result = result + " / ";
            }
            result = result + iu.getNumeralString("GenerateDomainFieldsOperation.Progress.ItemsProcessed", stageItems.get());
        }

        return result;
    }

    /***
     * Identifies the type of an execution stage
     */
    enum StageType {
        QUERY, BUILD_DICTIONARY
    }
}
