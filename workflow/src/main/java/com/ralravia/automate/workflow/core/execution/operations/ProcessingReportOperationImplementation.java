/*
 * Builds a processing report for a case. On a background thread it opens any additional cases and
 * runs each processing-stage query, plus the irregular-item queries when a view needs them. It
 * merges the hits into one item set, then tallies counts and sizes for every report view over
 * parallel chunks of that set. writeReport turns the tallies held in reportsStats into worksheets
 * copied from template sheets, saves them as a spreadsheet or PDF, and mirrors them into a JSON
 * persistence file. Progress comes from the shared stage fields, which getPercentageComplete
 * combines, and stopTriggered only raises a flag that the worker loops poll.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.ConditionalFormattingCollection;
import com.aspose.cells.FindOptions;
import com.aspose.cells.FormatConditionCollection;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ibm.icu.util.ULocale;
import com.ralravia.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.report.ExcludeDates;
import com.ralravia.automate.workflow.core.execution.options.report.ReportMeasure;
import com.ralravia.automate.workflow.core.execution.options.report.ReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewProperty;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.ralravia.automate.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.SizeUnit;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportLinePersistence;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportPersistence;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportViewPersistence;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.ralravia.automate.workflow.core.utils.general.NuixEmailUtils;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import nuix.Address;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * The report work runs on the thread that startTriggered creates. The non-constant transient
 * fields below hold per-run state. That thread and the parallel item workers write them, and the
 * progress getters read them from other threads.
 */
public class ProcessingReportOperationImplementation extends ProcessingReportOperation{
	/**
	 * The logger is keyed on the parent operation class, so log lines appear under the parent's
	 * name rather than this subclass's.
	 */
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);
	/**
	 * Placeholder category for an item with no value for a field. getItemStatsCategories and
	 * normalizeCategories write the same literal text, so a change here must be made there too.
	 */
	private final transient String NA_VALUE = "[n/a]";
	/**
	 * Short placeholder used inside the parentheses of type-plus-extension labels: an item with no
	 * extension gets "Type (n/a)" instead of "Type (.ext)".
	 */
	private final transient String NA_VALUE_SIMPLIFIED = "n/a";
	/**
	 * Joins the levels of a two-level category. The same character is hard-coded in the category
	 * builders and in the StringUtils.split calls in writeReport, which cut a label back into its
	 * levels.
	 */
	private final transient String categorySeparator = "\u001F";
	
	/**
	 * getExtension cuts any extension longer than this many characters and appends "...". For
	 * example, a 25-character extension becomes its first 20 characters plus "...".
	 */
	private final transient int MAX_EXTENSION_LENGTH = 20;
	/**
	 * Bucket width for image sizes up to IMAGE_MAX_SIZE1. For example, a width of 437 falls into
	 * "400 - 499".
	 */
	private final transient int IMAGE_SIZE_STEP = 100;
	/**
	 * Limit of the fine image buckets. Sizes above it, up to IMAGE_MAX_SIZE2, use 1000-wide
	 * buckets; for example, 2750 falls into "2000 - 2999".
	 */
	private final transient int IMAGE_MAX_SIZE1 = 1000;
	/**
	 * Sizes above this fall into the single bucket "> 5000".
	 */
	private final transient int IMAGE_MAX_SIZE2 = 5000;
	/**
	 * Longest text writeReport puts in a cell. A longer metadata value is cut before it is
	 * written, and one warning per report points to the first such cell.
	 */
	private final transient int CELL_MAX_SIZE = 32767;
	
	/**
	 * Number of progress slots; getPercentageComplete divides by it. Searching uses slot 0,
	 * statistics run from slot 1 onward, building the report starts at slot 9, and the run ends at
	 * 10.
	 */
	private transient int stageCount;
	/**
	 * Count of progress slots already finished. It is moved forward only by the worker thread.
	 */
	private transient int stageId;
	/**
	 * Atomic because every parallel chunk in processItems adds to it at the same time.
	 */
	private transient AtomicLong stageProcessedItems;
	/**
	 * Denominator for the current stage's fraction. It is reset at each stage change, so a stage
	 * whose counter runs past it pushes the overall fraction into the next slot.
	 */
	private transient long stageTotalItems;
	/**
	 * Text shown in the printable progress. It is updated before each search, merge, case open or
	 * close and report phase.
	 */
	private transient String stageName;
	/**
	 * Per-view tallies keyed by the evaluated view name. A view gets SingleDimensionReportStats
	 * when its horizontal field is NONE, otherwise TwoDimensionReportStats. processItems fills
	 * them and writeReport reads them.
	 */
	private transient Map<String,ReportStats> reportsStats;
	/**
	 * Text size per item GUID, filled by getItemTextSize from several worker threads at once,
	 * hence the concurrent map. It is created fresh at start and cleared when the run finishes.
	 */
	private transient ConcurrentHashMap<String,Long> largeTextFilesSize;
	/**
	 * Main case first, then each additional case that opened successfully. closeAdditionalCases
	 * closes every entry except the main case.
	 */
	private transient List<Case> cases;
	/**
	 * Comma-separated names of all cases in list order. writeReport publishes it as the
	 * {case_name} parameter only while the workbook is built and saved.
	 */
	private transient String caseNames;
	/**
	 * Comma-separated case locations, published as {case_folder} in the same window as caseNames.
	 */
	private transient String caseFolders;
	/**
	 * Fraction of the current metadata view's rows already written. getPercentageComplete adds it
	 * to stageProcessedItems, so progress moves while a long sheet is filled.
	 */
	private transient double reportViewProgress;
	/**
	 * Names of stages whose fourth detail element is true. These stages are left out of
	 * PROCESSING_STAGE categories, both when tallying and when listing rows.
	 */
	private transient Set<String> processingStageNamesExcludedFromOverview;
	/**
	 * Investigation time zone of the main case. Item and top-level dates are moved into it before
	 * they are cut into days, months or years.
	 */
	private transient DateTimeZone caseDateTimeZone;
	/**
	 * Filled by writeReport, serialized to JSON at the end of that method, and returned by the
	 * getter.
	 */
	private transient ProcessingReportPersistence reportPersistence;	
	/**
	 * Production set GUID to name, built from the main case only, before statistics start.
	 * PRODUCTION_SET categories are looked up here.
	 */
	private transient Map<String,String> productionSetGuidToName;	
	/**
	 * Names of scripted fields in the current metadata view's profile. The set is replaced for
	 * each metadata view and passed to MetadataItemUtils.evaluate.
	 */
	private transient Set<String> rubyFieldNames;
	/**
	 * Stays null unless {custom_digest_size_metadata_field_name} is set. It is passed as-is to
	 * NuixUtils.getItemDigestSize for every item.
	 */
	private transient String customDigestSizeMetadataFieldName;
	/**
	 * Defaults to false. When false, digest-size failures are neither logged nor counted.
	 */
	private transient boolean logCustomDigestSizeWarnings;
	
	/**
	 * Returns null until writeReport has reached its persistence step in this run.
	 */
	public ProcessingReportPersistence getReportPersistence() {
		return reportPersistence;
	}

	/**
	 * Only parameter evaluation happens on the caller's thread. Everything else runs on
	 * startTriggerThread, so this method returns as soon as the thread starts.
	 */
	@Override
	public void startTriggered() throws Exception {
		// Evaluate any parameterized values
		scope = executionContext.evalParameters(scope,this);
		
		// A missing parameter raises ParameterException, which leaves the field null and skips the
		// log line.
		try{
			customDigestSizeMetadataFieldName = executionContext.evalParametersIfSet("{custom_digest_size_metadata_field_name}",this);
			addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.InferCustomDigestSizeMetadataFieldName", customDigestSizeMetadataFieldName));
		} catch(ParameterException e){
			// Parameter not set
		}
		
		// A null result keeps the earlier value of logCustomDigestSizeWarnings; the log line is
		// written only when the flag ends up true.
		try{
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
				
		// Resolved here so that writeReport sees a concrete path; an empty result later selects
		// the default template.
		customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath,this);
		// A fresh cache per run, so sizes from an earlier run are never reused.
		largeTextFilesSize = new ConcurrentHashMap<String,Long>();		
		// Read from the main case before any additional case is opened; an override applied to
		// additional cases does not change it.
		caseDateTimeZone = DateTimeZone.forID((executionContext.nuixCase).getInvestigationTimeZone());

		// Shared by all parallel chunks and read once after they finish, to produce a single
		// warning with the failure count.
		AtomicLong itemsWithFailedCustomDigestSize = new AtomicLong(0);
		
		// Each exit from this body ends in trackFinished, in trackStopped, or in the ERROR state
		// set by the outer catch. Additional cases are closed on every exit except the two
		// query-error returns.
		startTriggerThread = new Thread(() -> {
			try{
				executionContext.closeAllTabs();

				// With stageTotalItems for statistics set to one eighth of the item count, the
				// statistics fraction climbs from 0 to 8. With stageId at 1, statistics therefore
				// span 10% to 90%, and the later stageId += 8 lands exactly at 90%.
				stageCount = 10;
				stageId = 0;
				stageProcessedItems = new AtomicLong(0);
				
				processingStageNamesExcludedFromOverview = new HashSet<String>();

				// A stage row holds the name at index 0, the query at 1, a SizeMethod at 2 and,
				// optionally, the exclusion flag at 3. Rows with fewer than four elements are
				// never excluded.
				for (Object[] processingStageDetails : processingStages) {
					if(processingStageDetails.length == 4){
						String stageName = (String)processingStageDetails[0];
						boolean stageExcluded = (boolean) processingStageDetails[3];
						if (stageExcluded)
							processingStageNamesExcludedFromOverview.add(stageName);
							
					}
				}

				// Names are rewritten in place, so processItems and writeReport both use the
				// evaluated name as the reportsStats key.
				for (int i = 0 ; i < reportViews.size() ; i++) {
					String reportViewName = reportViews.get(i)[0].toString();
					reportViewName = executionContext.evalParameters(reportViewName,this);
					reportViews.get(i)[0]= reportViewName;
				}
				
				// Maps a localized label to its query. The label becomes the category text in
				// IRREGULAR views, and because this is a HashMap, two equal labels keep only the
				// last query.
				Map<String,String> irregularQueries = new HashMap<String,String>();
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"),"flag:poison");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"),"kind:unrecognised");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"),"flag:decrypted");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"),"mime-type:filesystem/inaccessible");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"),"properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \n" +
						 "properties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"),"file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
				
				// Major version 7 or later uses the flag:-style terms below; older versions get
				// the equivalent field:0/1 forms in the else branch.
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
				
				// Search-phase total: per case, each stage counts twice (search and merge), each
				// irregular query once, plus one; then one more for each additional case opened.
				// For example, 3 stages, 13 distinct labels and 1 additional case give (6 + 13 +
				// 1) × 2 + 1 = 41.
				stageTotalItems = (processingStages.size()*2 + irregularQueries.size() + 1)*(additionalCasesLocations.size()+1) + additionalCasesLocations.size();
				
				// Stays null when {case_timezone_id} is undefined, which is detected when
				// evaluation returns the placeholder unchanged. Additional cases then keep their
				// own time zone.
				String timeZoneId = null;
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter,this);
				if(!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)){
					// An ID that DateTimeZone rejects is only logged, leaving timeZoneId null. An
					// empty value sets it to "", which the length check below also treats as no
					// override.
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
				

				// Registers every stage with the tracker before any item is counted, so stages
				// with no hits still appear.
				for (Object[] processingStageDetails : processingStages) {
					String processingStageName = processingStageDetails[0].toString();
					itemProcessed(processingStageName);
				}
				
				// The main case goes first; closeAdditionalCases relies on comparing against it to
				// avoid closing it.
				cases = new ArrayList<Case>();
				cases.add(executionContext.nuixCase);
				
				for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
					// Checked between case opens, so a stop closes the cases opened so far before
					// returning.
					if (stopRequested) {
						closeAdditionalCases();
						trackStopped();
						return;
					}
					
					String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
					
					additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation,this);
										
					// A blank location is skipped without a warning and without moving progress.
					if (additionalCaseLocation.trim().length()>0) {
						try {
							CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
				
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase",additionalCaseLocation);
							LOGGER.info("Opening case "+additionalCaseLocation);
							
							// When the call returns true, a warning is added and the case is still
							// opened.
							if(NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
							}

							if(NuixUtils.disablePreviousPersistentQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", additionalCaseLocation));
							}
							
							// A failure to open is caught below: it becomes a warning, and the run
							// continues without that case.
							Case additionalCase = caseFactory.open(additionalCaseLocation);
							
							if(timeZoneId != null && timeZoneId.length() > 0)
								additionalCase.setInvestigationTimeZone(timeZoneId);
																
							cases.add(additionalCase);
							// Progress moves only for cases that opened, so failed opens leave a
							// gap in the stage fraction.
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
				// Counted on the main case only, and used just for the log line.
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
					
					// The "Case X - " prefix is added to log lines only when more than one case is
					// reported.
					String prefix = "";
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
						
						// Failing to evaluate a stage query ends the whole run through
						// trackFinished, not as an error, and leaves additional cases open.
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
		
						// The blank-name check comes after query evaluation, so a blank-named
						// stage still has its query evaluated and only then is skipped.
						if(processingStageName.length() == 0){
							addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
							continue;
						}
						
						if(processingStageQuery.length() == 0){
							LOGGER.warn("Processing stage "+processingStageName+" has blank query");
						}
		
						stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor",processingStageName);
						
						// Every stage search is restricted to the scope query evaluated in
						// startTriggered.
						String query = NuixUtils.addAndQuery(scope, processingStageQuery);
						
						LOGGER.info(stageName+": "+query);
		
						try {
							Set<Item> items = currentCase.searchUnsorted(query);
		
							LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
		
							// Results for the same stage name, whether from later cases or from a
							// repeated stage row, are merged into one set with the item utility's
							// union.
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
					// any axis. When none does, the progress counter is still advanced by the
					// query count, so the progress total stays consistent.
					boolean irregularSearchesRequired = false;
					// The scan looks only at the three irregular field types on the three axes,
					// and stops at the first view that uses one.
					for (Object[] reportViewDetails : reportViews) {
						ReportView reportView = (ReportView) reportViewDetails[1];
						if(reportView.verticalFieldType == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION){
							irregularSearchesRequired = true;
							break;
						}
						if(reportView.verticalFieldType2 == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType2 == ReportViewFieldType.IRREGULAR_AND_TYPE || reportView.verticalFieldType2 == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION){
							irregularSearchesRequired = true;
							break;
						}
						if(reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR || reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE || reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION){
							irregularSearchesRequired = true;
							break;
						}
						
					}
					
					if(irregularSearchesRequired){
						// Label order comes from the HashMap and is arbitrary, which is harmless
						// because categories are sorted when the report is written.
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
						// Adds the skipped queries' share to progress, so the total computed
						// earlier is still reached.
						stageProcessedItems.addAndGet(irregularQueries.size());
					}
										
					stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
					LOGGER.info(stageName);
					
					// Runs once per case over the accumulated stage sets. allItems therefore grows
					// across cases into the union of every stage's hits in every case.
					for (Object[] processingStageDetails : processingStages) {
						String processingStageName = processingStageDetails[0].toString();
						Set<Item> processingStageItems = processingStagesItems.get(processingStageName);
						
						// Stages skipped during the search (blank name) have no items
						if (processingStageItems == null) {
							stageProcessedItems.incrementAndGet();
							continue;
						}
						
						LOGGER.info("Processing stage "+processingStageName+" has "+processingStageItems.size()+" items");
						
						// The first non-null stage set is used directly; later ones are merged
						// into it.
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
	
				// With no hits, an empty set lets statistics and the report still run, producing
				// zero rows.
				if (allItems == null) {
					addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
					allItems = new HashSet<Item>();
				}
	
				// Computing stats
				stageId = stageId + 1;
				// Statistics progress: processItems adds 1 per item against a total of one eighth
				// of the items. For example, 800 items give a total of 100, and after 400 items
				// the progress is (1 + 4) / 10 = 50%.
				stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
				LOGGER.info("Computing stats on "+allItems.size()+" items");
	
				stageProcessedItems.set(0);
				stageTotalItems = (long)Math.ceil((allItems.size()) / 8.0);
	
				// A view with no horizontal field needs only one category per row; any other view
				// needs a grid of vertical by horizontal cells.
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
	
				// Each size figure is computed only if some stage that a view uses needs it. A
				// view with a null processingStage counts as using every stage.
				boolean reportComputeTextSize = false;
				boolean reportComputeAuditedSize = false;
				boolean reportComputeDigestSize = false;
				boolean reportComputeAttachmentSize = false;
				boolean reportComputeFileSize = false;
	
				for (Object[] processingStageDetails : processingStages) {
	
					String processingStageName = processingStageDetails[0].toString();
					
					boolean processingStageUsed = false;
					
					for (Object[] reportViewDetails : reportViews) {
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
						// A null size method adds no size work; any value not listed below throws,
						// and the outer catch turns that into an ERROR state.
						SizeMethod sizeMethod = (SizeMethod) processingStageDetails[2];
		
						if (sizeMethod != null) {
							// AUDITED_TEXT_SIZE needs audited and text sizes, and the
							// AUDITED_ATTACHMENTS_2X variants also need the attachment ancestry
							// count.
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
				// Final copies so the lambda passed to Parallel.forEachPartitioned can capture
				// them.
				final boolean computeTextSize = reportComputeTextSize;
				final boolean computeAuditedSize = reportComputeAuditedSize;
				final boolean computeDigestSize = reportComputeDigestSize;
				final boolean computeAttachmentSize = reportComputeAttachmentSize;
				final boolean computeFileSize = reportComputeFileSize;
	
				LOGGER.info("Compute text size required: " + computeTextSize);
				LOGGER.info("Compute audited size required: " + computeAuditedSize);
				LOGGER.info("Compute file size required: "+ computeFileSize);
				LOGGER.info("Compute digest size required: "+ computeDigestSize);
	
				// Precomputes, for each axis, the date range and tag name that
				// getItemStatsCategories and normalizeCategories read from the computed-properties
				// maps.
				for (Object[] reportViewDetails : reportViews) {
					ReportView reportView = (ReportView) reportViewDetails[1];
					
					if(reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR){
						reportView.horizontalFieldComputedProperties = new HashMap<ReportViewProperty,Object>();
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.START_YEAR, reportView.horizontalStartYear);
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.END_YEAR, reportView.horizontalEndYear);
						reportView.horizontalFieldComputedProperties.put(ReportViewProperty.EXCLUDE, reportView.horizontalExcludeDates);
					}
					else if(reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH){
						// Month-year values are split on "-" as year then month. For example,
						// "2015-03" gives START_YEAR 2015 and START_MONTH 3, and a malformed value
						// throws out to the outer catch.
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
				
				// Only production sets of the main case are mapped; PRODUCTION_SET categories are
				// resolved against this map.
				productionSetGuidToName = new HashMap<String,String>();
				for(ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
					productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
				}
	
				// Chunk size comes from ItemsUtils.getPartitionerChunkSize with 1024/4 as its
				// first argument.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(
						allItems, ItemsUtils.getPartitionerChunkSize(1024/4, this));
				
				try {
					// Each chunk runs processItems on the adaptive thread pool. The
					// WorkflowExecutionStopRequested that processItems throws on a stop arrives in
					// the catch below.
					Parallel.forEachPartitioned(
							partitioner,
							items -> {
								processItems(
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
				
				// A stop that came after the last chunk began is caught here, before any report is
				// written.
				if (stopRequested) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				// Non-zero only when logCustomDigestSizeWarnings was on, since failures are
				// counted only then.
				if (itemsWithFailedCustomDigestSize.get() > 0) {
					addWarning(iu.getNumeralString("ProcessingReportOperation.Warning.InvalidCustomDigestSize",itemsWithFailedCustomDigestSize.get()));
				}
				
				// Jumps to slot 9, so the report phase covers 90% to 100%; writeReport adds one to
				// stageProcessedItems per view.
				stageId = stageId + 8;
				stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
				stageProcessedItems.set(0);
				stageTotalItems = processingStages.size()+1;
				
				// A failure while writing becomes a warning, and the run still finishes normally.
				try{
					writeReport();
				}
				catch(Exception e1){
					LOGGER.error("Error writing report", e1);
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport",ExceptionUtils.getExceptionPrintableMessage(e1)));
				}
				
				// Finished!
				stageId = stageId + 1;
	
				// The main case stays open, and the text-size cache is released right after.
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

	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	
	/**
	 * Overall fraction = (stageId + stage fraction) / stageCount. For example, in the search phase
	 * with 20 of 41 steps done: (0 + 20/41) / 10 ≈ 4.9%. The result stays below 1 until FINISHED
	 * and above 0 once started.
	 */
	@Override
	protected double getPercentageComplete(){
		//Do a little math to come up with % complete
		double stagePercentageComplete = 0.0;
		if (stageTotalItems > 0) {
			stagePercentageComplete = (stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		}
		
		double percentageComplete = 0.0;
		if(stageCount > 0){
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		}
		
		if(executionState != ExecutionState.FINISHED){
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		if(executionState != ExecutionState.NOT_STARTED){
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
	/**
	 * Result looks like "48.78% / Searching for X", with an item count appended during
	 * intermediate stages. A NaN fraction drops the percentage and keeps only the stage name.
	 */
	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1.0;
		
		percentageComplete = getNormalizedPercentageComplete();
		
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		if(stageName != null && stageName.length() > 0){
			if(result.length() > 0){
				result += " / ";
			} 
			result += stageName;
		}
		
		if(stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null && stageProcessedItems.get() > 0){
			// The processed item count is shown only for the intermediate stages
			result += iu.getNumeralString("ProcessingReportOperation.Progress.ItemsProcessed",stageProcessedItems.get());
		}
		
		return result;
	}
	
	/**
	 * Handles one chunk and can run on many threads at once. Every shared write goes to an atomic
	 * counter or through putIfAbsent on the stats maps, so no lock is taken.
	 */
	private void processItems(final boolean computeAuditedSize, final boolean computeAttachmentSize, final boolean computeTextSize,
			  final boolean computeDigestSize, final AtomicLong itemsWithFailedCustomDigestSize, final boolean computeFileSize,
			  final Map processingStagesItems, final Map irregularItems, final Iterator iterator) {
		// Checked once before the loop and again for each item. The exception unwinds to the catch
		// around Parallel.forEachPartitioned.
		if(stopRequested){throw new WorkflowExecutionStopRequested();}

		while(iterator.hasNext()) {
			if(stopRequested){throw new WorkflowExecutionStopRequested();}

			Item item = (Item) iterator.next();
			long itemAuditedSize = 0;
			long itemAttachedAuditedSize = 0;
			if (computeAuditedSize) {
				// Attachment size is the audited size times the count of audited email or calendar
				// ancestors. For example, a file in a zip attached to an email counts 1, so
				// AUDITED_ATTACHMENTS_2X adds its audited size a second time.
				itemAuditedSize = getItemAuditedSize(item);

				if (computeAttachmentSize) {
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
				}
			}

			long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}

			long itemDigestSize = 0;
			if (computeDigestSize) {
				// Use a try/catch block in order to keep track of the success/failure rate
				try {
					itemDigestSize = NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName);
				} catch (InvalidCustomDigestSizeException e) {
					// The size stays 0 on failure. The item is logged and counted for the final
					// warning only when the warning flag is on.
					if (logCustomDigestSizeWarnings) {
						LOGGER.warn("Cannot compute digest for item " + item.getGuid() + ", "
                                + ExceptionUtils.getExceptionPrintableMessage(e));
						itemsWithFailedCustomDigestSize.incrementAndGet();
					}
				}
			}

			long itemFileSize = 0;
			if (computeFileSize) {
				itemFileSize = getItemFileSize(item);
			}

			//Apply this item to each view
			for (Object[] reportViewDetails : this.reportViews) {

				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];
				// When the view's stage name is not found in processingStagesItems, the item stays
				// in scope rather than being dropped.
				boolean itemInScope = true;
				
				// If the current report has a processing stage established as an
				// item regime, exclude the item unless it belongs to the processing
				// stage set defined for that processing stage
				if(reportView.processingStage != null && reportView.processingStage.length() > 0){
					@SuppressWarnings("unchecked")
					Set<Item> processingStageItems = (Set<Item>)processingStagesItems.get(reportView.processingStage);
					if(processingStageItems != null && !processingStageItems.contains(item)){
						itemInScope = false;
					}
				}
				
				if(itemInScope){
                    // With a second vertical field, the label is the cross product of both lists.
                    // For example, [A, B] and [x] give "A␟x" and "B␟x", where ␟ is the separator.
                    if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                        List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalName, reportView.verticalFieldComputedProperties, processingStagesItems, irregularItems);

                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            List<String> categories1 = categories;
                            List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.vertical2Name, reportView.verticalFieldComputedProperties2, processingStagesItems, irregularItems);

                            categories = new ArrayList<>();
                            for (String category1 : categories1) {
                                for (String category2 : categories2) {
                                    categories.add(category1 + "\u001f" + category2);
                                }
                            }
                        }
                        SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

                        // Totals count each item once, however many categories it hits. Category
                        // rows can therefore add up to more than the total, for example an item
                        // with two tags.
                        if (categories.size() > 0) {
                            reportStats.totals.count.incrementAndGet();
                            reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
                            reportStats.totals.fileSize.addAndGet(itemFileSize);
                            reportStats.totals.digestSize.addAndGet(itemDigestSize);
                            reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
                            reportStats.totals.textSize.addAndGet(itemTextSize);
                        }

                        for (String category : categories) {
                            // putIfAbsent returns null when this call inserted the new measure, so
                            // the stored one is fetched. Two threads racing on a new category thus
                            // end up adding to the same object.
                            ReportMeasure previousMeasure = reportStats.stats.putIfAbsent(category, new ReportMeasure());

                            if (previousMeasure == null) {
                                previousMeasure = reportStats.stats.get(category);
                            }

                            previousMeasure.count.incrementAndGet();
                            previousMeasure.auditedSize.addAndGet(itemAuditedSize);
                            previousMeasure.fileSize.addAndGet(itemFileSize);
                            previousMeasure.digestSize.addAndGet(itemDigestSize);
                            previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
                            previousMeasure.textSize.addAndGet(itemTextSize);
                        }

                    } else {
						// The vertical label is built as in the single-dimension case; the
						// horizontal list is computed separately below.
						List<String> verticalCategories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalName, reportView.verticalFieldComputedProperties, processingStagesItems, irregularItems);

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = verticalCategories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.vertical2Name, reportView.verticalFieldComputedProperties2, processingStagesItems, irregularItems);

							verticalCategories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									verticalCategories.add(category1 + "\u001f" + category2);
								}
							}
						}

						List<String> horizontalCategories = getItemStatsCategories(item, reportView.horizontalFieldType, reportView.horizontalName, reportView.horizontalFieldComputedProperties, processingStagesItems, irregularItems);
						TwoDimensionReportStats reportStats = (TwoDimensionReportStats)reportsStats.get(reportViewName);

						// The view total counts an item only if it lands in at least one cell,
						// meaning it has both a vertical and a horizontal category.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						// Row totals accrue only when the item also has a horizontal category, so
						// a row total matches the sum of cells the item reached.
						if (horizontalCategories.size() > 0) {
							for (String category : verticalCategories) {
								ReportMeasure previousMeasure = reportStats.verticalTotals.putIfAbsent(category, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = reportStats.verticalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						// Column totals accrue only when the item also has a vertical category,
						// mirroring the row totals.
						if (verticalCategories.size() > 0) {
							for (String category : horizontalCategories) {
								ReportMeasure previousMeasure = reportStats.horizontalTotals.putIfAbsent(category, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = reportStats.horizontalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						// Each vertical category owns a concurrent inner map of horizontal
						// category to measure, created once through putIfAbsent.
						for (String verticalCategory : verticalCategories) {
							Map<String, ReportMeasure> previousCategoryRecord = reportStats.stats.putIfAbsent(verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());

							if (previousCategoryRecord == null) {
								previousCategoryRecord = reportStats.stats.get(verticalCategory);
							}

							for (String horizontalCategory : horizontalCategories) {
								ReportMeasure previousMeasure = previousCategoryRecord.putIfAbsent(horizontalCategory, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = previousCategoryRecord.get(horizontalCategory);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}
					}
				}
			}

			for (Object[] processingStageDetails : this.processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				// Stages skipped during the search (blank name) have no entry in
				// processingStagesItems and are passed over here.
				Set<?> stageItems = (Set<?>)processingStagesItems.get(processingStageName);
				// Stage tracking uses the same stage sets as the views, so an item in two stages
				// is tracked under both.
				if (stageItems != null && stageItems.contains(item)) {
					itemProcessed(item, processingStageName);
				}
			}
			// One step per item, whatever the number of views; see the statistics-stage total in
			// startTriggered.
			stageProcessedItems.incrementAndGet();
		}
	}

    /**
     * Synchronized because the parallel workers call it concurrently. The tracking key is the
     * stage name with "_asis" appended, and a null item is reported with type "unknown".
     */
    public synchronized void itemProcessed(Item processedItem, String stageName) {
        String mimeType="unknown";
        if(processedItem!=null){
            mimeType=processedItem.getType().getName();

        }

        trackItemProcessedRegular(mimeType,stageName+"_asis");
    }

    /**
     * Registers a stage under the same "_asis" key with no item. startTriggered calls it once per
     * stage before the search.
     */
    public  synchronized void itemProcessed(String stageName){
        trackItemProcessedStage(stageName+"_asis");

    }

    /**
     * Every case except the main one is closed, and each close failure is only logged. stageName
     * shows which case is being closed.
     */
    private void closeAdditionalCases(){
        for(Case currentCase:cases){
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


    /**
     * Checks the GUID cache first, then the stored text file's size, then the text length. The
     * result is cached even when it is 0, so a failed lookup is not retried for that item.
     */
    private long getItemTextSize(Item item) {
        long size = 0;
        try {
            Long fileSize = largeTextFilesSize.get(item.getGuid());
            if (fileSize != null) {
                size = fileSize;
            } else {
                // prefer the size of the stored text file, fall back to the text length
                try {
                    // A stored size of 0, or any failure reading it, falls through to the text
                    // length below.
                    if (item.getTextObject().isStored()) {
                        size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
                    }
                } catch (Throwable e) {
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("Cannot get text size from stored path");
                    }
                }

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
        largeTextFilesSize.put(item.getGuid(),size);
        return size;
    }

    /**
     * Any failure yields 0, logged only at debug level.
     */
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

    /**
     * Walks from the parent up to the top-level item, counting audited email or calendar
     * ancestors. A top-level item returns 0, and an item under two nested emails returns 2.
     */
    private long getIsItemNonEmbeddedAttachment(Item item){

        if(item.isTopLevel()){
            return 0;
        }

        long count = 0;


        Item parent = item.getParent();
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

            parent = parent.getParent();
        }

        return count;
    }

    /**
     * Any failure yields 0, logged only at debug level.
     */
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

    /**
     * For OLE2 items the text after the name's last dot is used; for example, "report.v2.doc"
     * gives "doc", and a name with no dot gives the whole name. Other items use the corrected
     * extension, falling back to the original one.
     */
    String getExtension(Item item) {
        String value = "";
        if (item.getType().toString().equals("application/vnd.ms-ole2")) {
            String[] splits = item.getName().split("\\.");
            value = splits[splits.length - 1];
        } else {
            value = item.getCorrectedExtension();
            if( value == null || value.length()==0){
                value = item.getOriginalExtension();
            }
        }
        // split takes a regex, so the value is cut at the first occurrence of the four-character
        // sequence ";?=&". A null or empty value becomes "[n/a]".
        if (value != null && value.length() != 0) {
            String[] splits = value.split(";\\?=&");
            value = splits[0];
        } else {
            value = "[n/a]";
        }
        if (value.length() > 20) {
            value = value.substring(0, 20) + "...";
        }
        return value;
    }

	/**
	 * Computes the category labels an item contributes to a report view, based on the view's field type.
	 * Multi-level labels are joined with the unit separator character (\u001f).
	 */
	private List<String> getItemStatsCategories(Item item, ReportViewFieldType reportViewFieldType, String reportViewTagName, Map<ReportViewProperty,Object> reportViewDateProperties, Map<String,Set<Item>> processingStagesItems, Map<String,Set<Item>> irregularItems){
		// An empty list means the item adds nothing to this axis. In a grid, that also keeps it
		// out of every cell and total.
		List<String> categories = new ArrayList<String>();
		try{
			switch (reportViewFieldType) {
			// Domains come from To, From, Cc and Bcc. A non-communication item, or one with no
			// addresses, gets "[n/a]".
			case ALL_DOMAINS:
				{
					Communication communication = item.getCommunication();
					List<Address> allAddresses = new ArrayList<Address>();
					if(communication != null){
						allAddresses.addAll(communication.getTo());
						allAddresses.addAll(communication.getFrom());
						allAddresses.addAll(communication.getCc());
						allAddresses.addAll(communication.getBcc());
					}
					
					if(allAddresses.size() == 0){
						categories.add("[n/a]");
					}else{
						categories.addAll(NuixEmailUtils.getDomains(allAddresses));
					}
				}
				break;
			// Uses the JVM default zone, not the case zone. A runtime failure leaves the item with
			// no category.
			case BATCH_LOAD_DATE:
				try{
					categories.add(FormattingUtils.dateTimeToLocalString(item.getBatchLoadDetails().getLoaded().withZone(DateTimeZone.getDefault())));
				}catch(RuntimeException exc){
					LOGGER.warn("Cannot get item "+item.getGuid()+" batchload details");
				}
				break;
			case CASE_NAME:
				categories.add(item.getCaseName());
				break;
			case CASE_NAME_EVIDENCE_CONTAINER:
				// Path element 0 is treated as the evidence container, and the label has two
				// levels, case then container.
				categories.add(item.getCaseName()+"\u001f"+item.getPath().get(0).getName());
				break;
			case CATEGORY:
				categories.add(item.getItemCategory());
				break;
			case CUSTODIAN:
				{
					String value = item.getCustodian();
					if(value == null || value.length() == 0){
						value = "[n/a]";
					}
					categories.add(value);
				}
				break;
			case EVIDENCE_CONTAINER:
				categories.add(item.getPath().get(0).getName());
				break;
			case EVIDENCE_CONTAINER_CUSTODIAN:
				{
					String value = item.getCustodian();
					if(value == null || value.length() == 0){
						value = "[n/a]";
					}
					categories.add(item.getPath().get(0).getName()+"\u001f"+value);
				}
				break;
			// Items that are not excluded get no category, so they drop out of the view entirely.
			case EXCLUSION:
				{
					String value = item.getExclusion();
					if(value != null && value.length() > 0){
						categories.add(value);
					}
				}
				break;
			case EXCLUSION_AND_TYPE:
				{
					String value = item.getExclusion();
					if(value != null && value.length() > 0){
						categories.add(value+"\u001f"+item.getType().getLocalisedName());
					}
				}
				break;
			case EXCLUSION_AND_TYPE_FILE_EXTENSION:
				{
					String exclusionName = item.getExclusion();
					if(exclusionName != null && exclusionName.length() > 0){
						// The extension is lowercased and dotted inside parentheses after the type
						// name. For example, "docx" gives "Type (.docx)", and "[n/a]" gives "Type
						// (n/a)".
						String value = getExtension(item);
						if(value.equals("[n/a]")){
							value = "n/a";
						}else{
							value = "."+value;
						}
						categories.add(exclusionName+"\u001f"+item.getType().getLocalisedName()+" ("+value.toLowerCase()+")");
					}
				}
				break;
			case FILE_EXTENSION:
				{
					String value = getExtension(item);
					categories.add(value.toLowerCase());
				}
				break;
			// An item matching several irregular queries gets one category for each; an item
			// matching none gets nothing.
			case IRREGULAR:
				for(String irregularCategory : irregularItems.keySet()) {
					if(irregularItems.get(irregularCategory).contains(item)) {
						categories.add(irregularCategory);
					}
				}
				break;
			case IRREGULAR_AND_TYPE:
				for(String irregularCategory : irregularItems.keySet()) {
					if(irregularItems.get(irregularCategory).contains(item)) {
						categories.add(irregularCategory+"\u001f"+item.getType().getLocalisedName());
					}
				}
				break;
			case IRREGULAR_AND_TYPE_FILE_EXTENSION:
				// With no irregular searches run, the map is empty and nothing is added.
				if(irregularItems.keySet().size() > 0) {
					String value = getExtension(item);
					if(value.equals("[n/a]")){
						value = "n/a";
					}else{
						value = "."+value;
					}
					
					for(String irregularCategory : irregularItems.keySet()) {
						if(irregularItems.get(irregularCategory).contains(item)) {
							categories.add(irregularCategory+"\u001f"+item.getType().getLocalisedName()+" ("+value.toLowerCase()+")");
						}
					}
				}
				break;
			case IMAGE_WIDTH:
				// Non-image items get no category. A width of 437 gives "400 - 499", 2750 gives
				// "2000 - 2999", and 6000 gives "> 5000".
				if(item.getKind().getName().equals("image")){
					try{
						// A missing or non-integer width is caught below
						int size = (int)item.getProperties().get("Width");
						if(size<=1000) {
							int lowerBound;
							int upperBound;
							lowerBound = size/100;
							lowerBound *= 100;
							upperBound = lowerBound + 100 - 1;
							categories.add(lowerBound+" - "+upperBound);
						}else if(size<=5000) {
							int lowerBound;
							int upperBound;
							lowerBound = size/1000;
							lowerBound *= 1000;
							upperBound = lowerBound + 1000 - 1;
							categories.add(lowerBound+" - "+upperBound);
						}else{
							categories.add("> 5000");
						}
					}catch(Exception e){
						// No Width property or can't convert to int..
						categories.add("[n/a]");
					}
				}
				break;
			case IMAGE_HEIGHT:
				// Same buckets as width; the integer division already floors, so Math.floor does
				// not change the value.
				if(item.getKind().getName().equals("image")){
					try{
						// A missing or non-integer height is caught below
						int size = (int)item.getProperties().get("Height");
						if(size<=1000) {
							int lowerBound;
							int upperBound;
							lowerBound = (int)(Math.floor(size/100)*100);
							upperBound = lowerBound + 100 - 1;
							categories.add(lowerBound+" - "+upperBound);
						}else if(size<=5000) {
							int lowerBound;
							int upperBound;
							lowerBound = (int)(Math.floor(size/1000)*1000);
							upperBound = lowerBound + 1000 - 1;
							categories.add(lowerBound+" - "+upperBound);
						}else{
							categories.add("> 5000");
						}
					}catch(Exception e){
						// No Height property or can't convert to int..
						categories.add("[n/a]");
					}
				}
				break;
			// Dates outside 1970 to 2099, or missing, become "[n/a]". Days are zero-padded, for
			// example "05".
			case ITEM_DAY:
				{
					DateTime itemDateTime = getItemDateTime(item);
					if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
						categories.add("[n/a]");
					}else{
						categories.add(String.format("%02d",itemDateTime.getDayOfMonth()));
					}
				}
				break;
			case ITEM_MONTH:
				{
					DateTime itemDateTime = getItemDateTime(item);
					if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
						categories.add("[n/a]");
					}else{
						categories.add(String.format("%02d",itemDateTime.getMonthOfYear()));
					}
				}
				break;
			case ITEM_YEAR:
				{
					// With start 2010 and end 2020, a 2008 item becomes "[older]", a 2023 item
					// "[newer]", and a 2015 item "2015".
					int startYear = (int)reportViewDateProperties.get(ReportViewProperty.START_YEAR);
					int endYear = (int)reportViewDateProperties.get(ReportViewProperty.END_YEAR);
					DateTime itemDateTime = getItemDateTime(item);
					if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
						categories.add("[n/a]");
					}else{
						int itemYear = itemDateTime.getYear();
						if(itemYear < startYear){
							categories.add("[older]");
						}else if(itemYear > endYear){
							categories.add("[newer]");
						}else{
							categories.add(String.valueOf(itemYear));
						}
					}
				}
				break;
			case ITEM_YEAR_MONTH:
				{
					// Year and month are compared together. With range 2015-03 to 2016-06, an item
					// from 2015-02 becomes "[older]" and one from 2016-04 becomes "2016-04".
					int startYear = (int)reportViewDateProperties.get(ReportViewProperty.START_YEAR);
					int endYear = (int)reportViewDateProperties.get(ReportViewProperty.END_YEAR);
					int startMonth = (int)reportViewDateProperties.get(ReportViewProperty.START_MONTH);
					int endMonth = (int)reportViewDateProperties.get(ReportViewProperty.END_MONTH);
					DateTime itemDateTime = getItemDateTime(item);
					if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
						categories.add("[n/a]");
					}else{
						int itemYear = itemDateTime.getYear();
						int itemMonth = itemDateTime.getMonthOfYear();

						if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)){
							int olderThanYear = startYear;
							int olderThanMonth = startMonth - 1;
							if(olderThanMonth == 0){
								olderThanMonth += 12;
								olderThanYear -= 1;
							}
							categories.add("[older]");
						}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)){
							int newerThanYear = endYear;
							int newerThanMonth = endMonth + 1;
							if(endMonth == 13){
								newerThanMonth -= 12;
								newerThanYear += 1;
							}
							categories.add("[newer]");
						}else{
							categories.add(itemYear+"-"+String.format("%02d",itemMonth));
						}						
					}
				}
				break;
			case KIND:
				categories.add(item.getKind().getLocalisedName());
				break;
			case KIND_AND_FILE_EXTENSION:
				{
					String value = getExtension(item);
					categories.add(item.getKind().getLocalisedName()+"\u001f"+value.toLowerCase());
				}
				break;
			case KIND_AND_TYPE:
				categories.add(item.getKind().getLocalisedName()+"\u001f"+item.getType().getLocalisedName());
				break;
			case KIND_AND_TYPE_FILE_EXTENSION:
				{
					String value = getExtension(item);
					if(value.equals("[n/a]")){
						value = "n/a";
					}else{
						value = "."+value;
					}
					categories.add(item.getKind().getLocalisedName()+"\u001f"+item.getType().getLocalisedName()+" ("+value.toLowerCase()+")");
				}
				break;
			// Metadata views list items one per row from a separate search in writeReport, so
			// statistics need no category.
			case METADATA:
				break;
			case LANGUAGE:
				{
					String value = item.getLanguage();
					
					if(value != null && value.length() != 0){
						// The ISO language code is shown by ULocale as a display name in the
						// default locale.
						value = new ULocale(value).getDisplayLanguage();
					}else{
						value = "[n/a]";
					}
					
					categories.add(value);
				}
				break;
			case PRODUCTION_SET:
			{
				Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
				if (productionSetItems.isEmpty()) {
					categories.add("[n/a]");
				} else {
					// An item in several production sets gets one category per set.
					for (ProductionSetItem productionSetItem : productionSetItems) {
						String productionSetName = productionSetGuidToName.get(productionSetItem.getProductionSetGuid());
						categories.add(productionSetName);
					}
				}	
			}
			break;
			case ITEMSET:
			{
				Set<ItemSet> itemSets = item.getItemSets();
				if(itemSets.size() == 0){
					categories.add("[n/a]");
				}else{
					for(ItemSet itemSet : itemSets){
						categories.add(itemSet.getName());
					}
				}
			}
			break;
			case ITEMSET_ORIGINALS:
			{
				Set<ItemSet> itemSets = item.getItemSetsAsOriginal();
				if(itemSets.size() == 0){
					categories.add("[n/a]");
				}else{
					for(ItemSet itemSet : itemSets){
						categories.add(itemSet.getName());
					}
				}
			}
			break;
			case ITEMSET_DUPLICATES:
			{
				Set<ItemSet> itemSets = item.getItemSetsAsDuplicate();
				if(itemSets.size() == 0){
					categories.add("[n/a]");
				}else{
					for(ItemSet itemSet : itemSets){
						categories.add(itemSet.getName());
					}
				}
			}
			break;
			// Both roles are flattened into one level. For example, an item that is an original in
			// set S gets "S (Originals)", and an item in neither role gets "[n/a]".
			case ITEMSET_ORIGINALS_DUPLICATES:
			{
				boolean match = false;
				Set<ItemSet> itemSets = item.getItemSetsAsOriginal();
				for (ItemSet itemSet : itemSets){
					categories.add(itemSet.getName()+ " (Originals)");
					match = true;
				}
				
				itemSets = item.getItemSetsAsDuplicate();
				for (ItemSet itemSet : itemSets){
					categories.add(itemSet.getName() + " (Duplicates)");
					match = true;
				}
				
				if (!match) {
					categories.add("[n/a]");
				}
			}
			break;
			// Two-level form of the above, "S␟Originals" or "S␟Duplicates". With no set,
			// "[n/a]␟[n/a]" keeps two levels so the split in writeReport still finds both parts.
			case ITEMSET_ORIGINALS_AND_DUPLICATES:
			{
				boolean match = false;
				Set<ItemSet> itemSets = item.getItemSetsAsOriginal();
				for (ItemSet itemSet : itemSets){
					categories.add(itemSet.getName()+ "\u001f" + "Originals");
					match = true;
				}
				
				itemSets = item.getItemSetsAsDuplicate();
				for (ItemSet itemSet : itemSets){
					categories.add(itemSet.getName() + "\u001f" + "Duplicates");
					match = true;
				}
				
				if (!match) {
					categories.add("[n/a]"+"\u001f"+"[n/a]");
				}
			}
			break;
			case NAMED_ENTITY_TYPE:
			{
				// An item with no entities, of whatever kind, gets no category.
				Set<String> values = getNamedEntityTypes(item);
				if(!values.isEmpty()){
					categories.addAll(values);
				}
			}
			break;
			case NAMED_ENTITY_VALUE:
			{
				Set<String> values = getNamedEntityValues(item);
				if(!values.isEmpty()){
					categories.addAll(values);
				}
			}				
			break;
			case NAMED_ENTITY_TYPE_AND_VALUE:
			{
				Set<String> values = getNamedEntityTypesAndValues(item);
				if(!values.isEmpty()){
					categories.addAll(values);
				}
			}
			break;
			case PROCESSING_STAGE:
				// Stages flagged as excluded from the overview never produce a category, even for
				// their own items.
				for(String processingStageName : processingStagesItems.keySet()){
					if(processingStageNamesExcludedFromOverview.contains(processingStageName)){
						continue;
					}
					
					if(processingStagesItems.get(processingStageName).contains(item)){
						categories.add(processingStageName);
					}
				}
				break;
			case TAG:
				{
					String tagName = reportViewTagName;
					// Evaluated on every call, so the tag name seen is the evaluated one. Trailing
					// pipes are then removed, so "Parent|" and "Parent" behave alike.
					tagName = executionContext.evalParameters(tagName, this);
					boolean match = false;	
					
					while(tagName.endsWith("|")){
						tagName = tagName.substring(0,tagName.length()-1);
					}
					
					reportViewTagName = tagName;
					
					// For tag name "Parent": tag "Parent" gives "[root]", and "Parent|Child|Sub"
					// gives "Child|Sub". A blank tag name makes every tag its own category, and an
					// item with no match gets "[n/a]".
					for(String itemTags : item.getTags()){
						if(tagName.equals(itemTags)){
							categories.add("[root]");
							match = true;
						}else if(tagName == null || tagName.trim().length() == 0){
							match = true;
							categories.add(itemTags);
						}
						else if(itemTags.startsWith(tagName+"|")){
							match = true;
							categories.add(itemTags.substring(tagName.length()+1));
						}
					}

					if(!match){
						categories.add("[n/a]");
					}
				}
				break;
			case TOP_LEVEL_DAY:
			{
				// Top-level variants use the date of the item's top-level ancestor, with the same
				// 1970 to 2099 window as the item-date cases.
				DateTime itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
					categories.add("[n/a]");
				}else{
					categories.add(String.format("%02d",itemDateTime.getDayOfMonth()));
				}
			}
			break;
			case TOP_LEVEL_MONTH:
			{
				DateTime itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
					categories.add("[n/a]");
				}else{
					categories.add(String.format("%02d",itemDateTime.getMonthOfYear()));
				}
			}
			break;
			case TOP_LEVEL_YEAR:
			{
				int startYear = (int)reportViewDateProperties.get(ReportViewProperty.START_YEAR);
				int endYear = (int)reportViewDateProperties.get(ReportViewProperty.END_YEAR);
				DateTime itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
					categories.add("[n/a]");
				}else{
					int itemYear = itemDateTime.getYear();
					if(itemYear < startYear){
						categories.add("[older]");
					}else if(itemYear > endYear){
						categories.add("[newer]");
					}else{
						categories.add(String.valueOf(itemYear));
					}
				}
			}
			break;
			// A two-level label, year then month, for example "2016␟04". A missing date gives
			// "[n/a]␟[n/a]" so both levels exist.
			case TOP_LEVEL_YEAR_AND_MONTH:
			{
				int startYear = (int)reportViewDateProperties.get(ReportViewProperty.START_YEAR);
				int endYear = (int)reportViewDateProperties.get(ReportViewProperty.END_YEAR);
				int startMonth = (int)reportViewDateProperties.get(ReportViewProperty.START_MONTH);
				int endMonth = (int)reportViewDateProperties.get(ReportViewProperty.END_MONTH);
				DateTime itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
					categories.add("[n/a]"+"\u001f"+"[n/a]");
				}else{
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)){
						int olderThanYear = startYear;
						int olderThanMonth = startMonth - 1;
						if(olderThanMonth == 0){
							olderThanMonth += 12;
							olderThanYear -= 1;
						}
						categories.add("[older]");
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)){
						int newerThanYear = endYear;
						int newerThanMonth = endMonth + 1;
						if(endMonth == 13){
							newerThanMonth -= 12;
							newerThanYear += 1;
						}
						categories.add("[newer]");
					}else{
						categories.add(itemYear+"\u001f"+String.format("%02d",itemMonth));
					}						
				}
			}
			break;
			case TOP_LEVEL_YEAR_MONTH:
			{
				int startYear = (int)reportViewDateProperties.get(ReportViewProperty.START_YEAR);
				int endYear = (int)reportViewDateProperties.get(ReportViewProperty.END_YEAR);
				int startMonth = (int)reportViewDateProperties.get(ReportViewProperty.START_MONTH);
				int endMonth = (int)reportViewDateProperties.get(ReportViewProperty.END_MONTH);
				DateTime itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099){
					categories.add("[n/a]");
				}else{
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)){
						int olderThanYear = startYear;
						int olderThanMonth = startMonth - 1;
						if(olderThanMonth == 0){
							olderThanMonth += 12;
							olderThanYear -= 1;
						}
						categories.add("[older]");
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)){
						int newerThanYear = endYear;
						int newerThanMonth = endMonth + 1;
						if(endMonth == 13){
							newerThanMonth -= 12;
							newerThanYear += 1;
						}
						categories.add("[newer]");
					}else{
						categories.add(itemYear+"-"+String.format("%02d",itemMonth));
					}						
				}
			}
			break;
			case RECIPIENT_DOMAINS:
			{
				// Only To, Bcc and Cc count here; From is left out, unlike ALL_DOMAINS.
				Communication communication = item.getCommunication();
				
				List<Address> allAddresses = new ArrayList<Address>();
				if(communication != null){
					allAddresses.addAll(communication.getTo());
					allAddresses.addAll(communication.getBcc());
					allAddresses.addAll(communication.getCc());
				}				
				if(allAddresses.size() == 0){
					categories.add("[n/a]");
				}else{
					categories.addAll(NuixEmailUtils.getDomains(allAddresses));
				}
			}
			break;
			case SENDER_DOMAINS:
			{
				Communication communication = item.getCommunication();
				// A non-communication item gets no category rather than "[n/a]".
				if(communication != null){
					categories.addAll(NuixEmailUtils.getDomains(communication.getFrom()));
				}
			}
			break;
			case TYPE:
				categories.add(item.getType().getLocalisedName());
				break;
			case TYPE_FILE_EXTENSION:
				{
					String value = getExtension(item);
					if(value.equals("[n/a]")){
						value = "n/a";
					}else{
						value = "."+value;
					}
					categories.add(item.getType().getLocalisedName()+" ("+value.toLowerCase()+")");
				}
				break;

			// An unhandled field type is logged and adds nothing.
			default:
				LOGGER.error("Unsupported reporting category "+reportViewFieldType);
				break;
			}			
		}catch(Throwable exc){
			LOGGER.error("Cannot get stats for item "+item.getGuid(),exc);
			categories.add("[n/a]");
		}
		
		return categories;
	}

    
    /**
     * Returns the map's own key set, not the TreeSet, so entity types keep the map's order. On
     * IOException, the result is a set holding only "[n/a]".
     */
    private Set<String> getNamedEntityTypes(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            return allEntities.keySet();
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    /**
     * Values of every type are merged into one sorted set, so a value found under two types
     * appears once.
     */
    private Set<String> getNamedEntityValues(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            for (final Set<String> value: allEntities.values()) {
                namedEntities.addAll(value);
            }
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    /**
     * Each pair becomes "type - value" in a sorted set; on IOException, "[n/a]" is returned alone.
     */
    private Set<String> getNamedEntityTypesAndValues(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            for (final Map.Entry<String, Set<String>> entry: allEntities.entrySet()) {

                final String namedEntityType = entry.getKey();
                final Set<String> values = entry.getValue();

                for (final String value: values) {
                    namedEntities.add(namedEntityType + " - " + value);
                }
            }
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    /**
     * Returns only the first level below tagName. For tag "A", the item tags "A" and "A|B|C" give
     * "[root]" and "B". A suffix that starts with "|" is kept whole.
     */
    private Set<String> getSubTags(final Item item, final String tagName) {
        final Set<String> subTags = new HashSet<>();

        final Set<String> tags = item.getTags();

        if (tags.contains(tagName)) {
            // the item carries the parent tag itself
            subTags.add("[root]");
        }

        final String tagPrefix = tagName + "|";

        for (final String tag: tags) {
            if (tag.startsWith(tagPrefix)) {
                final String tagSuffix = tag.substring(tagPrefix.length());
                final int indexOfDelimiter = tagSuffix.indexOf('|');
                final String subTag;
                if (indexOfDelimiter <= 0) {
                    subTag = tagSuffix;
                } else {
                    subTag = tagSuffix.substring(0, indexOfDelimiter);
                }

                subTags.add(subTag);
            }
        }

        return subTags;
    }

    /**
     * Converts the top-level date into the case zone. A null date or any failure returns null,
     * which callers turn into "[n/a]".
     */
    private DateTime getTopLevelDateTime(final Item item) {
        try {
            final DateTime date = item.getTopLevelItemDate();
            if (date == null) {
                return date;
            }

            return new DateTime(date, caseDateTimeZone);
        } catch (final Throwable ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
        }
        return null;
    }

    /**
     * Same as getTopLevelDateTime, but for the item's own date.
     */
    private DateTime getItemDateTime(final Item item) {
        try {
            final DateTime date = item.getDate();
            if (date == null) {
                return date;
            }

            return new DateTime(date, caseDateTimeZone);
        } catch (final Throwable ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
        }
        return null;
    }

	/**
	 * Loads a template workbook, replaces parameter placeholders, and adds one sheet per view
	 * copied from its named template sheet. It then fills rows from reportsStats, removes the
	 * template sheets, and saves the result. The JSON persistence is written after the workbook
	 * save.
	 */
	private void writeReport() throws Exception {
		// Makes sure only the first cell over the size limit in the whole report raises a warning;
		// later ones are only logged.
		boolean cellMaxSizeExceeded = false;
		AsposeUtils.applyAsposeCellsLicense();
		LoadOptions loadOptions = new LoadOptions(6);
		File templateFile = null;
		// A custom path that does not exist adds a warning, and the default template is then used.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
			}
		}

		// The bundled /reports/template.xlsx is copied over the default template path each time it
		// is used, recreating the folder if needed.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();
			if (!templateFolder.exists()) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
			try (InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx"); OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = templateStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				templateStream.close();
				outputStream.flush();
			}
		}

		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);
		// Published only while the report is built: template cells and the report path can use
		// {case_name} and {case_folder}, and both are removed before saving.
		executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_name}", caseNames)));
		executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_folder}", caseFolders)));

		// Every cell containing a known parameter name has its whole value replaced by the
		// evaluated text. Spreadsheet date and time placeholders instead receive the current date
		// as a real date value.
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			for (String placeholder : executionContext.getParameterNames()) {
				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					// Passing the previous match makes find continue after it, so every occurrence
					// on the sheet is replaced.
					while ((matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions)) != null) {
						String unpackedPlaceholder = executionContext.evalParameters(matchingCell.getStringValue(), this);
						if ((placeholder.equals("{date_spreadsheet}")) || (placeholder.equals("{date_time_spreadsheet}"))) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}
				} catch (Exception exc) {
					LOGGER.info("Cannot evaluate parameter " + placeholder, exc);
				}
			}
		}

		// The report time is stored as UTC milliseconds.
		reportPersistence = new ProcessingReportPersistence();
		reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
		reportPersistence.setCaseName(executionContext.nuixCase.getName());
		reportPersistence.setGlobalFilter(scope);
		reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
		reportPersistence.setViews(new HashMap<>());
		new HashSet<>();
		// A metadata view with more items than maxReportSize loops here several times. Each pass
		// writes the next slice into a new sheet copy named "View", "View 2", and so on.
		for (Object[] reportViewDetails : reportViews) {
			int sheetCopy = 0;
			int itemsOffset = 0;
			boolean moreItemsOffset = true;
			List<Item> sortedItems = null;

			// A stop prevents further copy passes but leaves the views loop running, so later
			// views still get their sheets.
			while (moreItemsOffset && !stopRequested) {
				moreItemsOffset = false;
				sheetCopy++;

				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];

				ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
				viewPersistence.setLines(new ArrayList<>());
				// Keyed by view name, so a later copy pass replaces the entry made by an earlier
				// one.
				reportPersistence.getViews().put(reportViewName, viewPersistence);

				LOGGER.info("Writing view " + reportViewName);

				// A null stage is always valid. Otherwise the view's stage must equal a stage's
				// raw or evaluated name, or the view is skipped with a warning.
				boolean processingStageNameValid = false;
				if (reportView.processingStage == null) {
					processingStageNameValid = true;
				} else {
					for (Object[] processingStageDetails : processingStages) {
						String processingStageName = processingStageDetails[0].toString();
						String evaluatedProcessingStageName = executionContext.evalParameters(processingStageName, this);
						if (processingStageName.equals(reportView.processingStage) || evaluatedProcessingStageName.equals(reportView.processingStage)) {
							processingStageNameValid = true;
						}
					}
				}
				if (!processingStageNameValid) {
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ProcessingStage", reportView.processingStage, reportViewName));
					continue;
				}

				if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
					String templateWorksheetName = reportView.templateWorksheetName;

					int templateWorksheetIndex;
					try {
						// A missing template sheet makes addCopy throw; the view is skipped with a
						// warning.
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);
					Cell matchingCell = null;

					// The "__START__" cell sets the origin row and column of the report block and
					// is then cleared. Without it, the block starts at the top-left cell.
					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();
						matchingCell.setValue(null);
					}

					matchingCell = null;
					// Only the first "{view_name}" cell on the sheet is replaced.
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}

					String sheetName = reportViewName;
					if (sheetCopy > 1) {
						sheetName = sheetName + " " + sheetCopy;
					}
					// If the name is rejected, a warning is added and the copy keeps the name
					// addCopy gave it.
					try {
						worksheet.setName(sheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, exc.getMessage()));
					}

					// Heights are saved before rows are inserted, so the charts can be reset to
					// them once the rows are written.
					List<Integer> chartHeights = new ArrayList<>();
					ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						Chart chart = worksheetCharts.get(i);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						chartHeights.add(chart.getChartObject().getHeight());
					}

					// Metadata views write one row per item and one column per profile field,
					// using a new search instead of reportsStats.
					if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
						// If several stages share the view's stage name, the last one's query is
						// used.
						String processingStageQuery = "";
						for (Object[] processingStageDetails : processingStages) {
							String processingStageName = processingStageDetails[0].toString();
							if (processingStageName.equals(reportView.processingStage)) {
								processingStageQuery = processingStageDetails[1].toString();
							}
						}
						// An evaluation failure sets ERROR and returns from writeReport at once,
						// so no workbook is saved.
						try {
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
						} catch (ParameterException exc) {
							LOGGER.error("Error evaluating processing stage query", exc);
							exception = exc;
							executionState = ExecutionState.ERROR;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateProcessingStageQuery", processingStageQuery));
							return;
						}

						LOGGER.info("Processing stage query: " + processingStageQuery);

						String metadataProfileName = reportView.verticalMetadataProfile;
						// A missing profile skips the view with a warning.
						MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfileName);
						if (metadataProfile == null) {
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotFindMetadataProfile", metadataProfileName));
							continue;
						}

						rubyFieldNames = new TreeSet<String>();
						for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
							if (MetadataItemUtils.isRubyScript(metadataItem)) {
								rubyFieldNames.add(metadataItem.getName());
								LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
							}
						}
						
						if(rubyFieldNames.size() > 0){
							addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",String.join(", ", rubyFieldNames)));
						}
						
						List<MetadataItem> metadata = metadataProfile.getMetadata();
						int columnId = 0;
						int rowId = 0;

						// The template block has three field columns. For more fields, copies of
						// the second column are inserted; for example, 5 fields add 2 columns. For
						// 2 or 1 field, surplus columns are deleted.
						int columnsCount = 0;
						for (MetadataItem metadataItem : metadata) {
							columnsCount++;
						}
						if (columnsCount > 3) {
							for (int i = 0; i < columnsCount - 3; i++) {
								worksheet.getCells().insertColumn(sc + 2);
								worksheet.getCells().copyColumn(worksheet.getCells(), sc + 1, sc + 2);
							}
						} else if (columnsCount == 2) {
							worksheet.getCells().deleteColumn(sc + 1);
						} else if (columnsCount == 1) {
							worksheet.getCells().deleteColumn(sc + 1);
							worksheet.getCells().deleteColumn(sc + 1);
						}

						// Field names go in the header row at the origin.
						for (MetadataItem metadataItem : metadata) {
							worksheet.getCells().get(sr, sc + columnId).setValue(metadataItem.getLocalisedName());
							columnId++;
						}

						SortOrder sortOrder = reportView.verticalSortOrder;

						List<Item> items = null;

						String effectiveScopeQuery = NuixUtils.addAndQuery(scope, processingStageQuery);

						reportViewProgress = 0.0D;
						try {
							executionContext.closeAllTabs();
							Map<String, String> searchOptions = new HashMap<>();
							LOGGER.info("Searching for " + effectiveScopeQuery);
							// Only the first pass searches. Later passes reuse the same sorted
							// list, so the slices line up across sheet copies.
							if (sortedItems == null) {
								if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
									searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
									searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else {
									items = executionContext.nuixCase.search(effectiveScopeQuery);
								}
								// POSITION sorts by item path with ItemSortablePathNameExpression.
								// Version 8.0.0 or later uses the item utility, earlier versions
								// the item sorter.
								if (sortOrder == SortOrder.POSITION) {
									LOGGER.info("Sorting items");
									if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
										items = executionContext.nuixUtilities.getItemUtility().sortItems(items, new ItemSortablePathNameExpression());
									} else {
										items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
									}
								}
							} else {
								items = sortedItems;
							}
						} catch (IOException exc) {
							LOGGER.error("Error searching scope items: " + effectiveScopeQuery, exc);
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ErrorSearchingScopeItems", effectiveScopeQuery, exc));
							continue;
						}

						int maxReportSize = 1000000;

						// Logged only on the first pass, when the item count exceeds the per-sheet
						// limit.
						if ((items.size() > maxReportSize) && (sheetCopy == 1)) {
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
						}

						// Rows written in this pass. For example, 2,500,000 items give 1,000,000,
						// then 1,000,000, then 500,000 rows across three sheets.
						int reportCount = Math.min(maxReportSize, items.size() - itemsOffset);

						// The template has three sample rows under the header. With fewer than
						// three rows to write, the unused ones are deleted from the bottom.
						if (reportCount == 2) {
							worksheet.getCells().deleteRow(sr + 3);
						} else if (reportCount == 1) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
						} else if (reportCount == 0) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
							worksheet.getCells().deleteRow(sr + 1);
						}

						for (int i = itemsOffset; i < itemsOffset + reportCount; i++) {
							Item item = items.get(i);
							rowId++;
							// Rows 1 and 2 reuse template rows, and each row after that is
							// inserted except the last, which lands on the third template row. For
							// example, 5 items insert rows 3 and 4.
							if ((rowId > 2) && (rowId != reportCount)) {
								worksheet.getCells().insertRow(sr + rowId);
							}
							columnId = 0;
							// On a stop, the current row is filled with "[...]" in every column
							// and the loop ends.
							if (stopRequested) {
								for (MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									metadataItemRepresentation = "[...]";
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);
									columnId++;
								}
								break;
							}
							try {
								if (stopRequested) {
									continue;
								}
								for (MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									try {
										// An evaluation error is written into the cell as its
										// message instead of a value.
										metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
									} catch (Exception e) {
										metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
									}
									if (metadataItemRepresentation.length() > 32767) {
										LOGGER.error("CellsException: Row " + FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId) + " cell size is " + metadataItemRepresentation.length() + ", stripping to 32767");
										if (!cellMaxSizeExceeded) {
											cellMaxSizeExceeded = true;
											addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", new Object[] { reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId) }));
										}
										// Cut to one character under the limit before writing.
										metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
									}
									try {
										worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);
									} catch (CellsException exc) {
										LOGGER.error("Row " + (sr + rowId) + ", column " + (sc + columnId) + " cell size " + metadataItemRepresentation.length(), exc);
									}
									columnId++;
								}
							} catch (Exception exc) {
								LOGGER.warn("Generator thread interrupted", exc);
								addWarning(ExceptionUtils.getExceptionPrintableMessage(exc));
								return;
							}

							// Measured against the whole item list, so a sheet copy's progress
							// does not start at zero.
							reportViewProgress = ((double) rowId / items.size());
						}

						// Leftover items start another pass, which writes into a new sheet copy.
						if (itemsOffset + reportCount < items.size()) {
							moreItemsOffset = true;
							sortedItems = items;
							itemsOffset += reportCount;
						}
					} else {
						SingleDimensionReportStats reportStats = ((SingleDimensionReportStats)reportsStats.get(reportViewName));
						int rowId = 0;
						// With a second vertical field, the first two columns hold the two field
						// names. Otherwise the first column gets "N/A", which is deleted after the
						// rows are written.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
								viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType2.toString());
								viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
						}
						// Value headers are placed by summarize mode: count or size in the third
						// column, or both in the third and fourth.
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
							worksheet.getCells().get(sr + rowId, sc + 3).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						}
						String previousMainCategory = null;
						// Row offset of the first data row: rowId starts at 3 below and is
						// incremented before the first write.
						int previousMainCategoryStart = 4;

						// Sorted case-insensitively before the first-level values are collected
						// for normalization.
						List<String> categories = new ArrayList<>(reportStats.stats.keySet());
						categories.sort(String.CASE_INSENSITIVE_ORDER);

						Set<String> verticalCategories1 = new HashSet<>();
						for (String category : categories) {
							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								verticalCategories1.add(categorySplits[0]);
							} else {
								verticalCategories1.add(category);
							}
						}

						// The first level is normalized once. The second level is normalized per
						// first-level value and receives that value, so an item-set second level
						// is limited to the set named above it.
						List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldComputedProperties, verticalCategories1);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> normalizedVerticalCategories12 = new ArrayList<String>();
							for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
								Set<String> verticalCategories2 = new HashSet<String>();
								for (String category : categories) {
									String[] categorySplits = StringUtils.split(category, "\u001f");
									if (normalizedVerticalCategory1.equals(categorySplits[0])) {
										verticalCategories2.add(categorySplits[1]);
									}
								}
								List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldComputedProperties2, verticalCategories2, reportView.verticalFieldType, normalizedVerticalCategory1);
								for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
									normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
								}
								// A first-level value with no second-level values gets a single
								// "[n/a]" child, so it still shows up as a row.
								if (normalizedVerticalCategories2.size() == 0) {
									normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f[n/a]");
								}
							}
							categories = normalizedVerticalCategories12;
						} else {
							categories = normalizedVerticalCategories1;
						}
						rowId = 3;
						for (String category : categories) {
							// Categories added only by normalization get an empty measure, so
							// their rows show zero.
							reportStats.stats.putIfAbsent(category, new ReportMeasure());

							if ((!reportStats.stats.containsKey(category)) && (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE)) {
								reportStats.stats.put(category, new ReportMeasure());
							}

							ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
							viewPersistence.getLines().add(linePersistence);

							rowId++;
							if (rowId > 1) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								if (categorySplits.length < 2) {
									LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
								}
								// A new first-level value copies the group-start style row and
								// merges the previous group's first-column cells. For example, a
								// group on rows 4 to 6 ends when row 7 starts the next group,
								// merging 3 cells.
								if ((previousMainCategory != null) && (!categorySplits[0].equals(previousMainCategory))) {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);
									previousMainCategoryStart = rowId;
								} else {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								}
								previousMainCategory = categorySplits[0];

								worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

								linePersistence.setCat1(categorySplits[0]);
								linePersistence.setCat2(categorySplits[1]);
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(category);

								linePersistence.setCat1(category);
							}
							// The size method comes from the view's stage, or, for a view without
							// a stage, from the stage whose name equals this row's category.
							double size = 0.0D;
							if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
								SizeMethod sizeMethod = null;
								if (reportView.processingStage != null) {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								} else {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (category.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								}

								ReportMeasure reportMeasure = reportStats.stats.get(category);
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
							// Raw byte counts go into persistence whatever the summarize mode.
							linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
							linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
							linePersistence.setCount(reportStats.stats.get(category).count.get());
							linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
							linePersistence.setDigestSize(reportStats.stats.get(category).digestSize.get());
						}
						worksheet.getCells().deleteRow(sr + rowId + 1);
						// Only the four report columns from the origin are autofitted.
						worksheet.autoFitColumns(sc, sc + 3);
						// Inserted rows stretch charts placed below them; the saved heights are
						// restored.
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							Chart chart = worksheetCharts.get(i);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
							}
							chart.getChartObject().setHeight(chartHeights.get(i));
						}
						// The last group never meets a following value, so it is merged here.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							int mergeCount = rowId - previousMainCategoryStart + 1;
							if (mergeCount > 1) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							}
						}
						// Totals go on the row after the last category. With size summaries, a
						// view without a stage could mix size methods, so its totals row is
						// deleted instead.
						rowId++;

						boolean includeTotals = true;
						double size = 0.0D;
						if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
							SizeMethod sizeMethod = null;
							if (reportView.processingStage != null) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							} else {
								LOGGER.info("View " + reportViewName + " has different size methods. Skipping totals.");
								includeTotals = false;
							}

							if (sizeMethod != null) {
								ReportMeasure reportMeasure = reportStats.totals;
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						if (includeTotals) {
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						} else {
							worksheet.getCells().deleteRow(sr + rowId);
						}

						// Removes the "N/A" placeholder column when there is only one vertical
						// field.
						if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
							worksheet.getCells().deleteColumn(sc);
						}
						// Each delete shifts the next row up, so three deletes at the same index
						// remove the three template style rows.
						worksheet.getCells().deleteRow(sr + 1);

						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
					}
				} else {
					// Two-dimensional views run once, so the sheet takes the view name without a
					// copy suffix.
					String templateWorksheetName = reportView.templateWorksheetName;

					int templateWorksheetIndex;
					try {
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);
					Cell matchingCell = null;

					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();
						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					try {
						worksheet.setName(reportViewName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, exc.getMessage()));
					}

					List<Integer> chartHeights = new ArrayList<>();
					ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						Chart chart = worksheetCharts.get(i);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						chartHeights.add(chart.getChartObject().getHeight());
					}

					TwoDimensionReportStats reportStats = (TwoDimensionReportStats)reportsStats.get(reportViewName);

					String previousMainCategory = null;
					// Starts on template rows, so the first merge falls on rows deleted at the
					// end.
					int previousMainCategoryStart = 2;

					List<String> verticalCategories = new ArrayList<>(reportStats.stats.keySet());

					Set<String> verticalCategories1 = new HashSet<>();
					for (String category : verticalCategories) {
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String[] categorySplits = StringUtils.split(category, "\u001f");
							verticalCategories1.add(categorySplits[0]);
						} else {
							verticalCategories1.add(category);
						}
					}

					List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldComputedProperties, verticalCategories1);
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						List<String> normalizedVerticalCategories12 = new ArrayList<String>();
						for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
							Set<String> verticalCategories2 = new HashSet<String>();
							for (String category : verticalCategories) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								if (normalizedVerticalCategory1.equals(categorySplits[0])) {
									verticalCategories2.add(categorySplits[1]);
								}
							}
							// Unlike the single-dimension branch, the second level here is
							// normalized without the first-level value.
							List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldComputedProperties2, verticalCategories2);
							for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
							}
							if (normalizedVerticalCategories2.size() == 0) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f[n/a]");
							}
						}
						verticalCategories = normalizedVerticalCategories12;
					} else {
						verticalCategories = normalizedVerticalCategories1;
					}
					// Columns are the union of horizontal categories seen in any row, then
					// normalized so expected dates, tags or stages appear even when empty.
					Set<String> horizontalCategoriesSet = new HashSet<>();
					for (String verticalCategory : verticalCategories) {
						Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						if (reportLine != null) {
							horizontalCategoriesSet.addAll(reportLine.keySet());
						}
					}
					List<String> horizontalCategories = normalizeCategories(reportView.horizontalFieldType, reportView.horizontalFieldComputedProperties, horizontalCategoriesSet);
					// Every missing cell gets an empty measure, so the grid has no holes.
					for (String verticalCategory : verticalCategories) {
						reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
						Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						for (String horizontalCategory : horizontalCategories) {
							reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
						}
					}
					String verticalFieldSuffix = "";

					if ((reportView.summarizeBy == ReportViewSummarizeBy.COUNT) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.COUNT");
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
					}
					// The first horizontal category goes four columns right of the origin.
					int columnId = 3;

					viewPersistence.setCat3Name(reportView.horizontalFieldType.toString());
					String evaluatedHorizontalFieldPropertiesName = executionContext.evalParameters(reportView.horizontalName, this);
					if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
						viewPersistence.setCat3Name(evaluatedHorizontalFieldPropertiesName);
					}
					// Each category inserts a column styled like the one before it. The category
					// label goes on the second header row, with the separator shown as " - ", and
					// the field title goes on the first.
					for (String horizontalCategory : horizontalCategories) {
						columnId++;
						worksheet.getCells().insertColumn(sc + columnId);
						worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
						worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
						if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
						}
					}
					// Chart titles containing " (GB)" or "__UNIT__" are rewritten to the view's
					// size unit.
					if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							Chart chart = worksheetCharts.get(i);
							Title title = chart.getTitle();
							String text = title.getText().replace(" (GB)", " (" + reportView.sizeUnit + ")").replace("__UNIT__", reportView.sizeUnit.toString());
							title.setText(text);
						}
					}
					// The size block sits n + 7 columns right of the count block, where n is the
					// number of horizontal categories. For example, with n = 3, counts fill sc+4
					// to sc+6 and sizes fill sc+14 to sc+16.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						for (String horizontalCategory : horizontalCategories) {
							columnId++;
							worksheet.getCells().insertColumn(sc + columnId);
							worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
							worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
							worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
							if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
							}
						}
					}
					// Vertical field names go on the second header row, in the first two columns.
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
						String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
						if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
							viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType2.toString());
							viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
						}
					} else {
						worksheet.getCells().get(sr + 1, sc).setValue("N/A");
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
					}
					// The size block repeats the vertical labels in its own first two columns, at
					// offset n + 7.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
						}
					}
					// Data starts on the fifth row below the origin, below the two header rows and
					// three style rows.
					int rowId = 4;

					for (String verticalCategory : verticalCategories) {
						String persistanceCategory1 = null;
						String persistanceCategory2 = null;
						if ((!reportStats.stats.containsKey(verticalCategory)) && (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE)) {
							reportStats.stats.put(verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());
						}
						// With a second vertical field, rows whose whole label is exactly "[n/a]"
						// are skipped for these exclusion and irregular types.
						if ((reportView.verticalFieldType2 != ReportViewFieldType.NONE) && (
								(reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE) || (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) || (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION) || (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR)) && (verticalCategory.equals("[n/a]"))) {
							continue;
						}
						rowId++;
						if (rowId > 1) {
							worksheet.getCells().insertRow(sr + rowId);
						}
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String[] categorySplits = StringUtils.split(verticalCategory, "\u001f");
							if (categorySplits.length < 2) {
								LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
							}
							// Same grouping as the single-dimension branch, but the style rows are
							// the third and fourth below the origin. The size block's first column
							// is merged the same way.
							if (!categorySplits[0].equals(previousMainCategory)) {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);
								if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, rowId - previousMainCategoryStart, 1);
								}
								previousMainCategoryStart = rowId;
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							}
							previousMainCategory = categorySplits[0];
							worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

							persistanceCategory1 = categorySplits[0];
							persistanceCategory2 = categorySplits[1];
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(categorySplits[1]);
							}
						} else {
							worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(verticalCategory);

							persistanceCategory1 = verticalCategory;
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(verticalCategory);
							}
						}
						// Declared outside the cell loop, so the method chosen for the last cell
						// is also used for the row total below.
						SizeMethod sizeMethod = null;
						columnId = 3;
						for (String horizontalCategory : horizontalCategories) {
							ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
							linePersistance.setCat1(persistanceCategory1);
							linePersistance.setCat2(persistanceCategory2);
							linePersistance.setCat3(horizontalCategory);

							viewPersistence.getLines().add(linePersistance);
							columnId++;

							// The size method comes from the view's stage, or else from the stage
							// named by this row's or column's category when that axis is
							// PROCESSING_STAGE.
							if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
								if (reportView.processingStage != null) {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								} else {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (verticalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod)processingStageDetails[2];
												break;
											}
										} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (horizontalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod)processingStageDetails[2];
												break;
											}
										}
									}
								}
							}
							// A cell with no measure shows 0 for both count and size.
							long count = 0L;
							double size = 0.0D;
							Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
							if (reportLine.containsKey(horizontalCategory)) {
								ReportMeasure reportMeasure = reportLine.get(horizontalCategory);
								linePersistance.setFileSize(reportMeasure.fileSize.get());
								linePersistance.setAuditedSize(reportMeasure.auditedSize.get());
								linePersistance.setCount(reportMeasure.count.get());
								linePersistance.setTextSize(reportMeasure.textSize.get());
								linePersistance.setDigestSize(reportMeasure.digestSize.get());

								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else {
								if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
								} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
									worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
								}
							}
						}
						// The row total goes two columns past the last category. It is skipped for
						// a PROCESSING_STAGE horizontal axis, whose totals column is deleted
						// further down.
						if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
							long count = 0L;
							double size = 0.0D;
							columnId++;
							columnId++;
							ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
							if (reportMeasure != null) {
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else {
								if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
								} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
									worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
								}
							}
						}
					}
					// Removes the row just below the last data row before the column-totals row is
					// filled.
					worksheet.getCells().deleteRow(sr + rowId + 1);

					// Merges the final group, which no following value closed.
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						int mergeCount = rowId - previousMainCategoryStart + 1;
						if (mergeCount > 1) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
							}
							worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, mergeCount, 1);
							}
						}
					}
					// Column totals go on the row after the data, one per horizontal category.
					rowId++;

					// The method chosen for the last column is also used for the grand total.
					SizeMethod sizeMethod = null;
					columnId = 3;
					for (String horizontalCategory : horizontalCategories) {
						columnId++;

						if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
							if (reportView.processingStage != null) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (horizontalCategory.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							}
						}
						long count = 0L;
						double size = 0.0D;
						ReportMeasure reportMeasure = reportStats.horizontalTotals.get(horizontalCategory);
						if (reportMeasure != null) {
							count = reportMeasure.count.get();
							if (sizeMethod != null) {
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						} else {
							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}
					}
					// The grand total lines up with the row-total column, two columns past the
					// last category.
					columnId++;
					columnId++;

					ReportMeasure reportMeasure = reportStats.totals;
					long count = reportMeasure.count.get();
					double size = 0.0D;
					if (sizeMethod != null) {
						size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
					}
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
					}

					// Format ranges that cover the template's data cell (column 2, row 3) are
					// stretched to the full grid. For example, 3 columns and 4 rows give end
					// column 8 and end row 9. The check below does the same for the size block.
					ConditionalFormattingCollection conditionalFormattings = worksheet.getConditionalFormattings();
					for (int formattingId = 0; formattingId < conditionalFormattings.getCount(); formattingId++) {
						FormatConditionCollection formatConditions = conditionalFormattings.get(formattingId);
						for (int formatRangeId = 0; formatRangeId < formatConditions.getRangeCount(); formatRangeId++) {
							CellArea cellArea = formatConditions.getCellArea(formatRangeId);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
							}
							if ((cellArea.StartColumn <= 2) && (cellArea.StartRow <= 3) && (cellArea.EndColumn >= 2) && (cellArea.EndRow >= 3)) {
								cellArea.EndColumn = 5 + horizontalCategories.size();
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
							if ((cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4) && (cellArea.StartRow <= 3) && (cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4) && (cellArea.EndRow >= 3)) {
								cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() + 3 + 4;
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
						}
					}
					// The two vertical header cells span both header rows; the size block's copies
					// are merged the same way.
					worksheet.getCells().merge(sr, sc, 2, 1);
					worksheet.getCells().merge(sr, sc + 1, 2, 1);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + horizontalCategories.size() + 3 + 4, 2, 1);
						worksheet.getCells().merge(sr, sc + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
					}
					// Removes the template's unused columns: two at sc+2 and the one right after
					// the category columns, plus the matching ones in the size block.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4);
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4);
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size());
					}
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
					// The horizontal title spans the category columns plus the totals column.
					worksheet.getCells().merge(sr, sc + 2, 1, horizontalCategories.size() + 1);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
					}
					AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
					autoFitterOptions.setAutoFitMergedCells(true);
					autoFitterOptions.setOnlyAuto(true);

					worksheet.autoFitColumns(sc, sc + 3 + horizontalCategories.size(), autoFitterOptions);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.autoFitColumns(sc + 3 + horizontalCategories.size() + 1, sc + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
					}
					// Counts the totals columns deleted so far, so the size block's column index
					// below shifts by one.
					int deletedTotals = 0;
					if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
						deletedTotals++;
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + horizontalCategories.size());
						}
					}
					// A PROCESSING_STAGE vertical axis drops the column-totals row.
					if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteRow(sr + rowId);
					}
					// Removes the "N/A" placeholder column, and its twin in the size block, when
					// there is only one vertical field.
					if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
						worksheet.getCells().deleteColumn(sc);
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + horizontalCategories.size() + 3 - deletedTotals);
						}
					}
					// Removes the three template style rows below the header.
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
				}
			}
			// One progress step per view, counted once however many sheet copies the view
			// produced.
			stageProcessedItems.incrementAndGet();
		}
		// Every sheet named by TemplateWorksheetName is removed; a missing one is only logged.
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		Set<String> worksheetNames = new HashSet<>();
		for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
			Worksheet worksheet = workbook.getWorksheets().get(i);
			worksheetNames.add(worksheet.getName());
		}
		// Also removes any sheet whose whole name is upper-case letters, digits or underscores
		// between double underscores, for example "__SUMMARY__".
		Pattern pattern = Pattern.compile("^__[A-Z0-9_]+__$");
		for (String worksheetName : worksheetNames) {
			Matcher m = pattern.matcher(worksheetName);
			if(m.matches()) {
				try {
					workbook.getWorksheets().removeAt(worksheetName.toString());
				} catch (Exception e) {
					LOGGER.error("Cannot remove sheet " + worksheetName);
				}
			}
		}

		// Removes each view's own template sheet, which may be a custom name outside the enum.
		for (Object[] reportViewDetails : reportViews) {
			ReportView reportView = (ReportView)reportViewDetails[1];
			try {
				workbook.getWorksheets().removeAt(reportView.templateWorksheetName);
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + reportView.templateWorksheetName);
			}
		}
		
		// Removed before the path is evaluated; the path's placeholders were evaluated earlier, so
		// unused placeholders stay literal here.
		executionContext.getExecutionCustomParameters().remove("{case_name}");
		executionContext.getExecutionCustomParameters().remove("{case_folder}");

		workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

		// The default location is used only when no location was configured.
		if (reportLocation == null) {
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
		}
		File reportFile;
		try {
			// Missing parent folders are created before saving.
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			File reportFolder = reportFile.getParentFile();
			if (!reportFolder.exists()) {
				reportFolder.mkdirs();
			}
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

			// A path ending in ".pdf", in any case, is saved as PDF with every column of a sheet
			// on one page. PDFs get no password.
			if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
				PdfSaveOptions saveOptions = new PdfSaveOptions();
				saveOptions.setAllColumnsInOnePagePerSheet(true);
				workbook.save(reportFile.getAbsolutePath(), saveOptions);
			} else {
				// The password is applied only when the parameter evaluates to something other
				// than itself. A blank password is still applied, after a warning.
				String reportPasswordParameter = "{report_password}";
				String reportPassword = executionContext.evalProtectedParameter(reportPasswordParameter);
				if (!reportPassword.equals(reportPasswordParameter)) {
					addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
					if (reportPassword.length() == 0) {
						addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
					}
					workbook.setEncryptionOptions(3, 128);
					workbook.getSettings().setPassword(reportPassword);
				}
				workbook.save(reportFile.getAbsolutePath());
			}
		} catch (Exception exc) {
			LOGGER.error("Cannot create report folder", exc);
			addWarning(exc.getLocalizedMessage());
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			File reportFolder = reportFile.getParentFile();
			if (!reportFolder.exists()) {
				reportFolder.mkdirs();
			}
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
			workbook.save(reportFile.getAbsolutePath());
		}
		// The JSON goes to the case's Stores/Reports folder. A failure is logged and the report
		// still counts as written.
		try {
			String jsonLocation = executionContext.evalParameters("{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json", this);
			File jsonFile = new File(jsonLocation);
			File reportDirectory = jsonFile.getParentFile();
			if(!reportDirectory.exists()){
				reportDirectory.mkdirs();
			}
			Path path = Paths.get(jsonLocation);
			String serialization = SerializationUtils.toJson(reportPersistence);
			com.ralravia.automate.utils.general.FileUtils.writeToFile(serialization, path);
		} catch (Throwable exc) {
			LOGGER.error("Cannot write Report Persistence", exc);
			addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
		}
		// Later operations can read the saved report's path and folder through these parameters.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath())));
	}

	
	/**
	 * For example, AUDITED_TEXT_SIZE with audited 1,500,000 and text 500,000 bytes, in a unit
	 * whose getValue() is 1,000,000, gives 2.0.
	 */
	private double getSizeFromReportMeasure(ReportMeasure reportMeasure, SizeMethod sizeMethod, SizeUnit sizeUnit) throws IllegalArgumentException{
		switch(sizeMethod){
			case FILE_SISE:
				return reportMeasure.fileSize.doubleValue() / sizeUnit.getValue();
			case AUDITED_SIZE:
				return reportMeasure.auditedSize.doubleValue() / sizeUnit.getValue();
			case AUDITED_TEXT_SIZE:
				return (reportMeasure.auditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
			case AUDITED_ATTACHMENTS_2X:
				return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue()) / sizeUnit.getValue();
			case AUDITED_ATTACHMENTS_2X_TEXT_SIZE:
				return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
			case TEXT_SIZE:
				return reportMeasure.textSize.doubleValue() / sizeUnit.getValue();
			case DIGEST_SIZE:
				return reportMeasure.digestSize.doubleValue() / sizeUnit.getValue();
			default:
				throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
		}
	}
	
	/**
	 * Overload for the first level or a horizontal axis, which has no parent category.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<ReportViewProperty,Object> fieldDatesProperties, Set<String> originalCategories) throws IOException{
		return normalizeCategories(reportViewFieldType, fieldDatesProperties, originalCategories, null, null);
	}
	/**
	 * Adds the categories a field is expected to have even when no item hit them, then orders
	 * them. Date types fill their range, case and tag types list everything the cases define, and
	 * several types replace the list with a fixed order.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<ReportViewProperty,Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType secondaryFieldType, String secondaryCategory) throws IOException{
		Set<String> categories = new HashSet<String>();
		categories.addAll(originalCategories);

		// Only top-level date types get filled ranges; item-date types keep just the values seen.
		if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR){
			int startYear = (Integer)fieldDatesProperties.get(ReportViewProperty.START_YEAR);
			int endYear = (Integer)fieldDatesProperties.get(ReportViewProperty.END_YEAR);
			ExcludeDates excludeDates = (ExcludeDates)fieldDatesProperties.get(ReportViewProperty.EXCLUDE);
			
			int effectiveStartYear = startYear;
			int effectiveEndYear = endYear;
			
			// Trim year bounds down to edges with values
			if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES){
				// With range 2010 to 2020 and only 2013 and 2016 seen, trimming gives 2013 to
				// 2016, and the fill below adds 2014 and 2015.
				while (effectiveStartYear != effectiveEndYear && !categories.contains(String.valueOf(effectiveStartYear))){
					effectiveStartYear++;
				}
				
				while (effectiveStartYear != effectiveEndYear && !categories.contains(String.valueOf(effectiveEndYear))){
					effectiveEndYear--;
				}
			}
			
			// With ANY_DATE_WITH_NO_VALUES, only the years seen remain.
			if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES){
				for(int year = effectiveStartYear; year <= effectiveEndYear; year++){
					if (!categories.contains(String.valueOf(year))){
						categories.add(String.valueOf(year));
					}
				}
			}
		} 
		else if ( reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH ||
				  reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH ){
			int startYear = (Integer)fieldDatesProperties.get(ReportViewProperty.START_YEAR);
			int endYear = (Integer)fieldDatesProperties.get(ReportViewProperty.END_YEAR);
			int startMonth = (Integer)fieldDatesProperties.get(ReportViewProperty.START_MONTH);
			int endMonth = (Integer)fieldDatesProperties.get(ReportViewProperty.END_MONTH);
			ExcludeDates excludeDates = (ExcludeDates)fieldDatesProperties.get(ReportViewProperty.EXCLUDE);
			
			int olderThanYear = startYear;
			int olderThanMonth = startMonth - 1;
			
			if (olderThanMonth == 0){
				olderThanMonth += 12;
				olderThanYear--;
			}
			
			int newerThanYear = endYear;
			int newerThanMonth = endMonth + 1;
			
			if (newerThanMonth == 13){
				newerThanMonth -= 12;
				newerThanYear++;
			}

			int effectiveStartYear = startYear;
			int effectiveStartMonth = startMonth;
			int effectiveEndYear = endYear;
			int effectiveEndMonth = endMonth;
			
			// Trim edge dates down to edges with values
			if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES){
				// Moves the start forward and the end back, month by month, until each meets a
				// month that has items or they meet each other. The key format follows the field
				// type.
				while ((effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth)){
					String key = null;
					if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH){
						key = effectiveStartYear + "-" + String.format("%02d", effectiveStartMonth);
					}
					else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH){
						key = effectiveStartYear + "\u001f" + String.format("%02d", effectiveStartMonth);
					}
					
					if (categories.contains(key)){ break; }
					
					effectiveStartMonth++;
					if (effectiveStartMonth == 13){
						effectiveStartMonth = 1;
						effectiveStartYear++;
					}
				}
				
				while ((effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth)){
					String key = null;
					if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH){
						key = effectiveEndYear + "-" + String.format("%02d", effectiveEndMonth);
					}
					else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH){
						key = effectiveEndYear + "\u001f" + String.format("%02d", effectiveEndMonth);
					}
					
					if (categories.contains(key)){ break; }
					
					effectiveEndMonth--;
					if (effectiveEndMonth == 0){
						effectiveEndMonth = 12;
						effectiveEndYear--;
					}
				}
			}

			int currentYear = effectiveStartYear;
			int currentMonth = effectiveStartMonth;
			
			if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES){
				// Months are compared as year × 12 + month. For example, 2019-11 to 2020-02 fills
				// 4 months.
				while (currentYear * 12 + currentMonth <= effectiveEndYear * 12 + effectiveEndMonth){
					if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH){
						categories.add(currentYear + "-" + String.format("%02d", currentMonth));
					}
					else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH){
						categories.add(currentYear + "\u001f" + String.format("%02d", currentMonth));
					}
					currentMonth++;
					if (currentMonth == 13){
						currentMonth = 1;
						currentYear++;
					}
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.CASE_NAME){
			// Every case appears, even one that contributed no items.
			for(Case currentCase : cases){
				categories.add(currentCase.getName());
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER){
			for(Case currentCase : cases){
				// Evidence containers are found by a search in each case, so the list covers
				// containers with no hits too.
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers){
					categories.add(currentCase.getName() + "\u001f" + evidenceContainer.getName());
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN){
			// Every container is paired with every custodian of its case, so the list is a full
			// cross product.
			for(Case currentCase : cases){
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers){
					for(String custodian : currentCase.getAllCustodians()){
						categories.add(evidenceContainer.getName() + "\u001f" + custodian);
					}
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.TAG){
			// Children are listed as the full remaining path after the parent, as
			// getItemStatsCategories produces. Only the main case's tags are scanned.
			String tagName = fieldDatesProperties.get(ReportViewProperty.TAG_NAME).toString();

			while(tagName.endsWith("|")){
				tagName = tagName.substring(0, tagName.length() - 1);
			}
			
			for(String caseTag : executionContext.nuixCase.getAllTags()){
				if(caseTag.startsWith(tagName+"|")){
					// Strip parent and delimiter from category tag names
					categories.add(caseTag.substring(tagName.length() + 1));
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT ||
				 reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH){
			categories.add("[n/a]");
			
			int lower = 0;
			int upper = 0;
			
			lower = 0;
			upper = lower + 100 - 1;
			for(; upper < 1000; lower += 100 ,upper += 100){
				categories.add(lower+" - "+upper);
			}

			lower = 1000;
			upper = lower + 1000 - 1;
			for(; upper < 5000; lower += 1000 ,upper += 1000){
				categories.add(lower+" - "+upper);
			}
			
			categories.add("> 5000");
		}
		
		// Final sort order is alphabet, with certain values exceptions
		List<String> resultingCategories = new ArrayList<String>();
		resultingCategories.addAll(categories);
		// The sort ignores case; for example, "apple" and "Banana" sort in that order.
		Collections.sort(resultingCategories, String.CASE_INSENSITIVE_ORDER);

		List<String> itemSetNames = new ArrayList<String>();
		if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR ||
			reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH ||
			reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH){

			// Date fields move "[older]" first and "[newer]" and "[n/a]" last. For example, sorted
			// [2014, 2015, [n/a], [older]] becomes [[older], 2014, 2015, [n/a]].
			boolean olderPresent = resultingCategories.remove("[older]");
			boolean newerPresent = resultingCategories.remove("[newer]");
			boolean naPresent = resultingCategories.remove("[n/a]");
			
			if (olderPresent){ resultingCategories.add(0,"[older]"); }
			if (newerPresent){ resultingCategories.add("[newer]"); }
			if (naPresent){ resultingCategories.add("[n/a]"); }
		}
		
		// Add categories for top level if itemset field and/or originals/duplicates and bottom level if second field is set to ITEMSET
		if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES ||
			reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES){
			
			// Item set names come from the main case and are sorted case-insensitively.
			for(ItemSet itemSet : executionContext.nuixCase.getAllItemSets()){
				itemSetNames.add(itemSet.getName());
			}
			Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
		}
		
		if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES){
			// Under an ITEMSET first level, only that set's two roles are listed, or "[n/a]" under
			// a "[n/a]" parent.
			if (secondaryFieldType != null && secondaryFieldType == ReportViewFieldType.ITEMSET){
				resultingCategories.clear();
				if (!secondaryCategory.equals("[n/a]")){
					resultingCategories.add(secondaryCategory+" (Originals)");
					resultingCategories.add(secondaryCategory+" (Duplicates)");
				}
				else{
					resultingCategories.add("[n/a]");
				}
			}
			else{
				// Otherwise the full list is built from every item set, with "[n/a]" first,
				// replacing any observed values.
				resultingCategories.clear();
				resultingCategories.add("[n/a]");
				for(String itemSetName : itemSetNames){
					resultingCategories.add(itemSetName+" (Originals)");
					resultingCategories.add(itemSetName+" (Duplicates)");
				}
			}
		}
		
		// Always the full two-level list for every item set, whatever was observed.
		if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES){
			resultingCategories.clear();
			resultingCategories.add("[n/a]\u001f[n/a]");
			for(String itemSetName : itemSetNames){
				resultingCategories.add(itemSetName+"\u001fOriginals");
				resultingCategories.add(itemSetName+"\u001fDuplicates");
			}
		}
		
		// Stages keep their configured order rather than alphabetical order. Stages with no hits
		// still appear, and excluded stages never do.
		if (reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE){
			resultingCategories.clear();
			for(Object[] processingStageDetails : processingStages){
				String processingStageName = processingStageDetails[0].toString();
				if(!processingStageNamesExcludedFromOverview.contains(processingStageName)){
					resultingCategories.add(processingStageName);
				}
			}
		}
		
		// Fixed order: "[n/a]", then "0 - 99" up to "900 - 999", then "1000 - 1999" up to "4000 -
		// 4999", then "> 5000".
		if ( reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT ||
				 reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH){
			resultingCategories.clear();
			resultingCategories.add("[n/a]");
			
			int lower = 0;
			int upper = 0;
			
			lower = 0;
			upper = lower + 100 - 1;
			for(; upper < 1000; lower += 100 ,upper += 100){
				resultingCategories.add(lower+" - "+upper);
			}

			lower = 1000;
			upper = lower + 1000 - 1;
			for(; upper < 5000; lower += 1000 ,upper += 1000){
				resultingCategories.add(lower+" - "+upper);
			}
			
			resultingCategories.add("> 5000");
		}
		
		return resultingCategories;
	}
}
