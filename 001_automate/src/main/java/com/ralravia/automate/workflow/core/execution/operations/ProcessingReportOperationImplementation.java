package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.report.ReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewProperty;
import com.ralravia.automate.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportPersistence;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Item;
import nuix.ProductionSet;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);
	private final transient String NA_VALUE = "[n/a]";
	private final transient String NA_VALUE_SIMPLIFIED = "n/a";
	private final transient String categorySeparator = "\u001F";
	
	private final transient int MAX_EXTENSION_LENGTH = 20;
	private final transient int IMAGE_SIZE_STEP = 100;
	private final transient int IMAGE_MAX_SIZE1 = 1000;
	private final transient int IMAGE_MAX_SIZE2 = 5000;
	private final transient int CELL_MAX_SIZE = 32767;
	
	private transient int stageCount;
	private transient int stageId;
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;
	private transient String stageName;
	private transient Map<String,ReportStats> reportsStats;
	private transient ConcurrentHashMap<String,Long> largeTextFilesSize;
	private transient List<Case> cases;
	private transient String caseNames;
	private transient String caseFolders;
	private transient double reportViewProgress;
	private transient Set<String> processingStageNamesExcludedFromOverview;
	private transient DateTimeZone caseDateTimeZone;
	private transient ProcessingReportPersistence reportPersistence;	
	private transient Map<String,String> productionSetGuidToName;	
	private transient Set<String> rubyFieldNames;
	private transient String customDigestSizeMetadataFieldName;
	private transient boolean logCustomDigestSizeWarnings;
	
	public ProcessingReportPersistence getReportPersistence() {
		return reportPersistence;
	}

	@Override
	public void startTriggered() throws Exception {
		// Evaluate any parameterized values
		scope = executionContext.evalParameters(scope,this);
		
		// The custom digest field name is optional. An unset parameter leaves the field unchanged.
		try{
			customDigestSizeMetadataFieldName = executionContext.evalParametersIfSet("{custom_digest_size_metadata_field_name}",this);
			addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.InferCustomDigestSizeMetadataFieldName", customDigestSizeMetadataFieldName));
		} catch(ParameterException e){
			// Parameter not set
		}
		
		try{
			// A null result leaves the current value of logCustomDigestSizeWarnings in place.
			Boolean logCustomDigestSizeWarningsValue = executionContext.evalBooleanParameter("{log_custom_digest_size_warnings}",this);
			if (logCustomDigestSizeWarningsValue != null) {
				logCustomDigestSizeWarnings = logCustomDigestSizeWarningsValue;
			}
			
			if (logCustomDigestSizeWarnings) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.LogCustomDigestSizeMetadataWarnings"));
			}
			
		}
		catch(ParameterException e){
			// Parameter not set
		}
				
		customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath,this);
		largeTextFilesSize = new ConcurrentHashMap<String,Long>();		
		caseDateTimeZone = DateTimeZone.forID((executionContext.nuixCase).getInvestigationTimeZone());

		AtomicLong itemsWithFailedCustomDigestSize = new AtomicLong(0);
		
		// All the work runs on a separate named thread, so startTriggered returns right after
		// starting it.
		startTriggerThread = new Thread(() -> {
			try{
				executionContext.closeAllTabs();

				stageCount = 10;
				stageId = 0;
				stageProcessedItems = new AtomicLong(0);
				
				processingStageNamesExcludedFromOverview = new HashSet<String>();

				// Only 4-element stage rows carry the exclude flag. Shorter rows are never
				// excluded from the overview.
				for (Object[] processingStageDetails : processingStages) {
					if(processingStageDetails.length == 4){
						String stageName = (String)processingStageDetails[0];
						boolean stageExcluded = (boolean) processingStageDetails[3];
						if (stageExcluded)
							processingStageNamesExcludedFromOverview.add(stageName);
							
					}
				}

				// View names are evaluated in place, so later lookups by name, such as
				// reportsStats keys, use the evaluated text.
				for (int i = 0 ; i < reportViews.size() ; i++) {
					String reportViewName = (String)reportViews.get(i)[0].toString();
					reportViewName = executionContext.evalParameters(reportViewName,this);
					reportViews.get(i)[0]= reportViewName;
				}
				
				Map<String,String> irregularQueries = new HashMap<String,String>();
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"),"flag:poison");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"),"kind:unrecognised");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"),"flag:decrypted");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"),"mime-type:filesystem/inaccessible");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"),"properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \n" +
						 "properties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"),"file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
				
				// Query syntax depends on the major version. From 7 on, the queries use the flag:
				// field. Older versions use encrypted:/deleted: and contains-text:. Each branch
				// must define the same set of category keys.
				if(executionContext.nuixVersion.getMajor() >= 7){
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"),"properties:FailureDetail AND NOT flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"),"properties:FailureDetail AND NOT flag:encrypted AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"),"NOT flag:encrypted AND has-embedded-data:0 AND ( "
							+ "( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT "
								+ "mime-type:( "
									+ "application/vnd.apache-error-log-entry OR "
									+ "application/vnd.linux-syslog-entry OR "
									+ "application/vnd.logstash-log-entry OR "
									+ "application/vnd.ms-iis-log-entry OR "
									+ "application/vnd.ms-windows-event-log-record OR "
									+ "application/vnd.ms-windows-event-logx-record OR "
									+ "application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR "
									+ "application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR "
									+ "application/vnd.ms-windows-setup-api-xp-log-entry OR "
									+ "application/vnd.squid-access-log-entry OR "
									+ "application/vnd.tcpdump.record OR "
									+ "application/vnd.tcpdump.tcp.stream OR "
									+ "application/vnd.tcpdump.udp.stream OR "
									+ "application/x-pcapng-entry OR "
									+ "filesystem/x-linux-login-logfile-record OR "
									+ "filesystem/x-ntfs-logfile-record OR "
									+ "server/dropbox-log-event OR "
									+ "text/x-common-log-entry OR "
									+ "text/x-log-entry "
								+ ") AND NOT kind:log "
							+ "AND NOT mime-type:application/vnd.ms-exchange-stm ) "
						+ "OR mime-type:application/vnd.lotus-notes "
						+ ")");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"),"kind:( container OR database ) AND NOT flag:encrypted AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"),"flag:deleted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"),"flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"),"mime-type:application/pdf AND NOT content:*");
					
				}
				else{
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"),"properties:FailureDetail AND NOT encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"),"properties:FailureDetail AND NOT encrypted:1 AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"),"encrypted:0 AND has-embedded-data:0 AND ( "
							+ "( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT "
								+ "mime-type:( "
									+ "application/vnd.apache-error-log-entry OR "
									+ "application/vnd.linux-syslog-entry OR "
									+ "application/vnd.logstash-log-entry OR "
									+ "application/vnd.ms-iis-log-entry OR "
									+ "application/vnd.ms-windows-event-log-record OR "
									+ "application/vnd.ms-windows-event-logx-record OR "
									+ "application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR "
									+ "application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR "
									+ "application/vnd.ms-windows-setup-api-xp-log-entry OR "
									+ "application/vnd.squid-access-log-entry OR "
									+ "application/vnd.tcpdump.record OR "
									+ "application/vnd.tcpdump.tcp.stream OR "
									+ "application/vnd.tcpdump.udp.stream OR "
									+ "application/x-pcapng-entry OR "
									+ "filesystem/x-linux-login-logfile-record OR "
									+ "filesystem/x-ntfs-logfile-record OR "
									+ "server/dropbox-log-event OR "
									+ "text/x-common-log-entry OR "
									+ "text/x-log-entry "
								+ ") AND NOT kind:log "
							+ "AND NOT mime-type:application/vnd.ms-exchange-stm ) "
						+ "OR mime-type:application/vnd.lotus-notes "
						+ ")");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"),"kind:( container OR database ) AND encrypted:0 AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"),"deleted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"),"encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"),"mime-type:application/pdf AND contains-text:0");
				}
				
				// Progress total for the search phase, per case: one step per stage search, one
				// per stage merge, one per irregular query, plus one extra. Each additional case
				// location also adds one step for opening it. Example: 3 stages, 12 irregular
				// queries, 2 extra cases gives (6+12+1)*3+2 = 59.
				stageTotalItems = (processingStages.size()*2 + irregularQueries.size() + 1)*(additionalCasesLocations.size()+1) + additionalCasesLocations.size();
				
				String timeZoneId = null;
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter,this);
				// If evalParameters returns the placeholder unchanged, the parameter is unset and
				// timeZoneId stays null. If it evaluates to an empty string, timeZoneId becomes
				// "", so additional cases keep their own zone. An unparsable ID is only logged and
				// also leaves timeZoneId null.
				if(!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)){
					if(evaluatedTimezoneIdParameter.length() > 0){
						try {
							DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
							timeZoneId = dateTimeZone.getID();
							LOGGER.info("Parsed specified timezone "+FormattingUtils.timeZoneToDisplayName(dateTimeZone)+" from ID "+timezoneIdParameter);
						} catch (Exception e1) {
							LOGGER.error("Cannot set timezone "+evaluatedTimezoneIdParameter, e1);
						}
					}
					else{
						timeZoneId = "";
					}
				}
				

				// Each stage name is passed to itemProcessed before any case is opened.
				for (Object[] processingStageDetails : processingStages) {
					String processingStageName = processingStageDetails[0].toString();
					itemProcessed(processingStageName);
				}
				
				cases = new ArrayList<Case>();
				cases.add(executionContext.nuixCase);
				
				// Opening additional cases is checked for a stop request between cases. Blank
				// locations are skipped without advancing progress. An open failure becomes a
				// warning, and the report continues with the cases that did open.
				for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
					if (stopRequested) {
						closeAdditionalCases();
						trackStopped();
						return;
					}
					
					String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
					
					additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation,this);
										
					if (additionalCaseLocation.trim().length()>0) {
						try {
							CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
				
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase",additionalCaseLocation);
							LOGGER.info("Opening case "+additionalCaseLocation);
							
							// Any queued processing left in the case is disabled before opening,
							// and a warning is raised when one was found.
							if(NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
							}

							if(NuixUtils.disablePreviousPersistentQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", additionalCaseLocation));
							}
							
							Case additionalCase = caseFactory.open(additionalCaseLocation);
							
							// The investigation zone is overridden only when a non-empty valid ID
							// was given.
							if(timeZoneId != null && timeZoneId.length() > 0)
								additionalCase.setInvestigationTimeZone(timeZoneId);
																
							cases.add(additionalCase);
							stageProcessedItems.incrementAndGet();

						} catch (Throwable e1) {
							LOGGER.error("Cannot open case", e1);
							addWarning(e1.getLocalizedMessage());
						}
					}
				}
				
				Set<Item> allItems = null;
				Map<String,Set<Item>> processingStagesItems = new HashMap<String,Set<Item>>();
				Map<String,Set<Item>> irregularItems = new HashMap<String,Set<Item>>();

				caseNames = "";
				caseFolders = "";
				
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ScopeQuery",scope));
				long scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.ScopeCount",scopeCount));
				
				for (Case currentCase : cases) {
					if (caseNames.length()>0) {
						caseNames += ", ";
					}
					caseNames += currentCase.getName();
					
					if (caseFolders.length()>0) {
						caseFolders += ", ";
					}
					caseFolders += currentCase.getLocation();
					
					String prefix = "";
					// Log lines are prefixed with the case name only when more than one case is
					// reported.
					if (cases.size()>1) {
						prefix = "Case " + currentCase.getName() + " - ";
					}
					
					LOGGER.info("Discovering items from case " + currentCase.getLocation());
		
					for (Object[] processingStageDetails : processingStages) {
						if (stopRequested) {
							closeAdditionalCases();
							trackStopped();
							return;
						}
						
						String processingStageName = processingStageDetails[0].toString();
						String processingStageQuery = processingStageDetails[1].toString();
						
						// A stage query that fails to evaluate, or a search that throws
						// IOException, ends the whole operation as finished with a warning, not as
						// an error.
						try{
							processingStageQuery = executionContext.evalParameters(processingStageQuery,this);
						}
						catch(ParameterException e1){
							LOGGER.error("Error evaluating processing stage query", e1);
							exception = e1;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateStageQuery",processingStageQuery));
							trackFinished();
							return;
						}
		
						if(processingStageName.length() == 0){
							addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
							continue;
						}
						
						if(processingStageQuery.length() == 0){
							LOGGER.warn("Processing stage "+processingStageName+" has blank query");
						}
		
						stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor",processingStageName);
						
						String query = NuixUtils.addAndQuery(scope, processingStageQuery);
						
						LOGGER.info(stageName+": "+query);
		
						try {
							Set<Item> items = currentCase.searchUnsorted(query);
		
							LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
		
							// A stage name can repeat across cases and within one case. Results
							// for the same name are unioned, so each category holds the items from
							// every opened case.
							Set<Item> currentProcessingStageItems = processingStagesItems.get(processingStageName);
							if (currentProcessingStageItems == null) {
								processingStagesItems.put(processingStageName, items);
							}
							else {
								LOGGER.info("Adding to existing " + currentProcessingStageItems.size() + " items in this category");
								Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(currentProcessingStageItems,items);
								processingStagesItems.put(processingStageName, mergedItems);
							}
		
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.PrefixProcessingStageName",items.size(),new Object[]{prefix, processingStageName}));
						}
						catch (IOException e1) {
							LOGGER.error("Error running query " + query, e1);
							exception = e1;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery",processingStageQuery));
							trackFinished();
							return;
						}
						
						stageProcessedItems.incrementAndGet();
					}

					// Irregular searches run only when some view uses an irregular category on
					// either axis. When none does, the progress counter is still advanced by the
					// query count, so the progress total stays consistent.
					boolean irregularSearchesRequired = false;
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView) reportViewDetails[1];
						if(reportView.verticalFieldType == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE){
							irregularSearchesRequired = true;
							break;
						}
						if(reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR || reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE){
							irregularSearchesRequired = true;
							break;
						}
						
					}
					
					if(irregularSearchesRequired){
						for (String irregularCategory : irregularQueries.keySet()) {
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor",irregularCategory);
							
							String query = NuixUtils.addAndQuery(scope, irregularQueries.get(irregularCategory));
							
							LOGGER.info(stageName+": " + query);
							
							try {
								Set<Item> items = currentCase.searchUnsorted(query);
								LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
								
								Set<Item> currentIrregularItems = irregularItems.get(irregularCategory);
								if (currentIrregularItems == null) {
									irregularItems.put(irregularCategory, items);
								}
								else {
									LOGGER.info("Adding to existing " + currentIrregularItems.size() + " items in this category");
									Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(currentIrregularItems,items);
									irregularItems.put(irregularCategory, mergedItems);
								}
							}
							catch (IOException e1) {
								LOGGER.error("Error running query " + query, e1);
								exception = e1;
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery",query));
								trackFinished();
								return;
							}
							stageProcessedItems.incrementAndGet();
						}
					}else{
						LOGGER.info("Skipping irregular queries");
						stageProcessedItems.addAndGet(irregularQueries.size());
					}
										
					stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
					LOGGER.info(stageName);
					
					for (Object[] processingStageDetails : processingStages) {
						String processingStageName = processingStageDetails[0].toString();
						Set<Item> processingStageItems = processingStagesItems.get(processingStageName);
						
						// Stages skipped during the search (blank name) have no items
						if (processingStageItems == null) {
							stageProcessedItems.incrementAndGet();
							continue;
						}
						
						LOGGER.info("Processing stage "+processingStageName+" has "+processingStageItems.size()+" items");
						
						// The first non-null stage set is used directly as allItems. Later sets
						// are unioned in, so allItems ends up as the union of every stage over all
						// cases.
						if (allItems == null) {
							LOGGER.info("Setting as current allItems");
							allItems = processingStagesItems.get(processingStageName);
						}
						else {
							LOGGER.info("Merging with "+allItems.size()+" current items");
							allItems = executionContext.nuixUtilities.getItemUtility().union(allItems,processingStageItems);
							LOGGER.info("Merge resulted in "+allItems.size()+" items");
						}
						
						stageProcessedItems.incrementAndGet();
					}
				}
	
				// If no stage produced a set, for example because all names were blank, the run
				// continues with an empty set after a warning instead of failing.
				if (allItems == null) {
					addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
					allItems = new HashSet<Item>();
				}
	
				// Computing stats
				stageId = stageId + 1;
				stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
				LOGGER.info("Computing stats on "+allItems.size()+" items");
	
				stageProcessedItems.set(0);
				// The stats phase is tracked in units of 8 items, so the total is the item count
				// divided by 8, rounded up. Example: 1001 items gives 126. An empty scope gives 0.
				stageTotalItems = (long)Math.ceil((allItems.size()) / 8.0);
	
				// Views without a horizontal field get one-dimensional stats. All other views get
				// two-dimensional stats.
				reportsStats = new HashMap<String,ReportStats>();
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView) reportViewDetails[1];
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
						reportsStats.put(reportViewName, new SingleDimensionReportStats());
					}
					else {
						reportsStats.put(reportViewName, new TwoDimensionReportStats());
					}
				}
	
				boolean reportComputeTextSize = false;
				boolean reportComputeAuditedSize = false;
				boolean reportComputeDigestSize = false;
				boolean reportComputeAttachmentSize = false;
				boolean reportComputeFileSize = false;
	
				// Size computations are enabled only for stages that some view uses. A view with a
				// null processingStage uses every stage. Each size method turns on the inputs it
				// needs, and an unknown method aborts the run.
				for (Object[] processingStageDetails : processingStages) {
	
					String processingStageName = processingStageDetails[0].toString();
					
					boolean processingStageUsed = false;
					
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView) reportViewDetails[1];
						
						if (reportView.processingStage == null || reportView.processingStage.equals(processingStageName)){
							processingStageUsed = true;
							break;
						}
					}	
					
					if(!processingStageUsed){
						LOGGER.info("Processing stage "+processingStageName+" defined but not used in any processing report view");
					}
					else{
						String processingStageQuery = processingStageDetails[1].toString();
						SizeMethod sizeMethod = (SizeMethod) processingStageDetails[2];
		
						if (sizeMethod != null) {
							switch (sizeMethod) {
							case FILE_SISE:
								reportComputeFileSize = true;
								break;
							case AUDITED_SIZE:
								reportComputeAuditedSize = true;
								break;
							case AUDITED_TEXT_SIZE:
								reportComputeAuditedSize = true;
								reportComputeTextSize = true;
								break;
							case AUDITED_ATTACHMENTS_2X:
								reportComputeAuditedSize = true;
								reportComputeAttachmentSize = true;
								break;
							case AUDITED_ATTACHMENTS_2X_TEXT_SIZE:
								reportComputeAuditedSize = true;
								reportComputeTextSize = true;
								reportComputeAttachmentSize = true;
								break;
							case TEXT_SIZE:
								reportComputeTextSize = true;
								break;
							case DIGEST_SIZE:			
								reportComputeDigestSize = true;							
								break;
							default:
								throw new Exception(
										iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod",sizeMethod));
							}
						}
					}
				}
				final boolean computeTextSize = reportComputeTextSize;
				final boolean computeAuditedSize = reportComputeAuditedSize;
				final boolean computeDigestSize = reportComputeDigestSize;
				final boolean computeAttachmentSize = reportComputeAttachmentSize;
				final boolean computeFileSize = reportComputeFileSize;
	
				LOGGER.info("Compute text size required: " + computeTextSize);
				LOGGER.info("Compute audited size required: " + computeAuditedSize);
				LOGGER.info("Compute file size required: "+ computeFileSize);
				LOGGER.info("Compute digest size required: "+ computeDigestSize);
	
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView) reportViewDetails[1];
					
					if(reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR){
						reportView.horizontalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.START_YEAR, reportView.horizontalStartYear);
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.END_YEAR, reportView.horizontalEndYear);
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.EXCLUDE, reportView.horizontalExcludeDates);
					}
					else if(reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH){
						// Month-range bounds are expected as "year-month". A value without a dash
						// throws here, and that is caught by the outer handler as an operation
						// error.
						String[] startSplits = reportView.horizontalStartMonthYear.split("-");
						String[] endSplits = reportView.horizontalEndMonthYear.split("-");
						
						reportView.horizontalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.START_YEAR, Integer.parseInt(startSplits[0]));
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.START_MONTH, Integer.parseInt(startSplits[1]));
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.END_YEAR, Integer.parseInt(endSplits[0]));
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.END_MONTH, Integer.parseInt(endSplits[1]));
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.EXCLUDE, reportView.horizontalExcludeDates);
					}
					else if(reportView.horizontalFieldType == ReportViewFieldType.TAG){
						reportView.horizontalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.TAG_NAME, reportView.horizontalName);
					}

					if(reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR){
						reportView.verticalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.START_YEAR, reportView.verticalStartYear);
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.END_YEAR, reportView.verticalEndYear);
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.EXCLUDE, reportView.verticalExcludeDates);
					}
					else if(reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH){
						String[] startSplits = reportView.verticalStartMonthYear.split("-");
						String[] endSplits = reportView.verticalEndMonthYear.split("-");
						
						reportView.verticalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.START_YEAR, Integer.parseInt(startSplits[0]));
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.START_MONTH, Integer.parseInt(startSplits[1]));
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.END_YEAR, Integer.parseInt(endSplits[0]));
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.END_MONTH, Integer.parseInt(endSplits[1]));
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.EXCLUDE, reportView.verticalExcludeDates);
					}
					else if(reportView.verticalFieldType == ReportViewFieldType.TAG){
						reportView.verticalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties.put(ReportViewProperty.TAG_NAME, reportView.verticalName);
					}

					if(reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR){
						reportView.verticalFieldComputedProperties2 = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.START_YEAR, reportView.vertical2StartYear);
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.END_YEAR, reportView.vertical2EndYear);
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.EXCLUDE, reportView.vertical2ExcludeDates);
						
					}
					else if(reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR_MONTH){
						String[] startSplits = reportView.vertical2StartMonthYear.split("-");
						String[] endSplits = reportView.vertical2EndMonthYear.split("-");
						
						reportView.verticalFieldComputedProperties2 = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.START_YEAR, Integer.parseInt(startSplits[0]));
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.START_MONTH, Integer.parseInt(startSplits[1]));
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.END_YEAR, Integer.parseInt(endSplits[0]));
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.END_MONTH, Integer.parseInt(endSplits[1]));
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.EXCLUDE, reportView.vertical2ExcludeDates);
					}
					else if(reportView.verticalFieldType2 == ReportViewFieldType.TAG){
						reportView.verticalFieldComputedProperties2 = new HashMap<ReportViewProperty,Object>();
						reportView.verticalFieldComputedProperties2.put(ReportViewProperty.TAG_NAME, reportView.vertical2Name);
					}
				}
				
				// Production set names are looked up by GUID, and only for the main case.
				productionSetGuidToName = new HashMap<String,String>();
				for(ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
					productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
				}
	
				int count = 0;
				
				// Items are split into fixed-size chunks and processed in parallel on an adaptive
				// pool. A stop request inside a chunk surfaces as WorkflowExecutionStopRequested.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(
						allItems, ItemsUtils.getPartitionerChunkSize(1024/4, this));
				
				try {
					Parallel.forEachPartitioned(
							partitioner,
							items -> {
								_lambda$startTriggered$0(
										computeAuditedSize,
										computeAttachmentSize,
										computeTextSize,
										computeDigestSize,
										itemsWithFailedCustomDigestSize,
										computeFileSize,
										processingStagesItems,
										irregularItems,
										items);
							},
							AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				}
				catch (WorkflowExecutionStopRequested e) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				
				if (stopRequested) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				// Items whose custom digest size could not be read are counted across all threads
				// and reported once.
				if (itemsWithFailedCustomDigestSize.get() > 0) {
					addWarning(iu.getNumeralString("ProcessingReportOperation.Warning.InvalidCustomDigestSize",itemsWithFailedCustomDigestSize.get()));
				}
				
				// Jumps the stage index past the stats phase so that the report-building stage
				// follows on from it. Together with the increments before and after, this fills
				// the stageCount of 10.
				stageId = stageId + 8;
				stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
				stageProcessedItems.set(0);
				stageTotalItems = processingStages.size()+1;
				
				// A failure while writing the report is downgraded to a warning, so cleanup and
				// the finished state still happen.
				try{
					writeReport();
				}
				catch(Exception e1){
					LOGGER.error("Error writing report", e1);
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport",ExceptionUtils.getExceptionPrintableMessage(e1)));
				}
				
				// Finished!
				stageId = stageId + 1;
	
				closeAdditionalCases();
				
				largeTextFilesSize.clear();
	
				addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.SearchedFor",processingStages.size()));
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation",reportLocation));
	
				trackFinished();
			} catch (Throwable e1) {
				LOGGER.error("Operation unchecked exception", e1);
				exception = e1;
				executionState = ExecutionState.ERROR; 
				addWarning(e1.getLocalizedMessage());
				closeAdditionalCases();
				return;
			}
		});
	
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
}
