/*
 * Finds custodian names for items in a Nuix case and writes them to the case as custodian
 * annotations. startTriggered reads optional parameters and then, on a background thread, searches
 * the scope query. It runs each enabled detection stage: folder at a fixed depth, folders whose
 * names look like person names, PST sent mail, and dataset metadata. Each stage puts item-to-name
 * entries into the shared assignments map, and a later stage overwrites an earlier entry for the
 * same item. applyAssignments then annotates each assigned item's subtree. The stage and item
 * counters updated along the way feed getPercentageComplete.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.common.base.CaseFormat;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.workflow.DatasetUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;
import nuix.TreePosition;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DetectAndAssignCustodiansOperationImplementation extends DetectAndAssignCustodiansOperation
	implements DatasetOperation {
	
	/**
	 * When an assignment equals this text, applyAssignments unassigns the custodian from the
	 * matched items instead of assigning one.
	 */
	private static final transient String NO_CUSTODIAN = "[No Custodian]";
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectAndAssignCustodiansOperation.class);
	
	/**
	 * Items matching the evaluated scope query; every stage skips items outside this set, and a
	 * folder walk stops descending at an out-of-scope item.
	 */
	private transient Set<Item> scopeItems;
	/**
	 * Assigned item mapped to custodian name; stages write it in run order and applyAssignments is
	 * its only reader.
	 */
	private transient Map<Item,String> assignments;
	/**
	 * totalStages and currentStage drive overall progress, and the currentStage item counters give
	 * the fraction done within the running stage.
	 */
	private transient int totalStages;
	private transient int currentStage;
	private transient String currentStageName;
	private transient int currentStageTotalItems;
	private transient int currentStageProcessedItems;
	
	/**
	 * Lowercased, stripped dictionary lines, rebuilt from scratch by each readFirstNamesDictionary
	 * call.
	 */
	private transient HashSet<String> firstNames;
	
	/**
	 * Supplied through setDatasetsMetadata and needed before the dataset-metadata stage runs.
	 */
	private transient Map<String,DatasetMetadata> dataSetsMetadata;
	
	/** Default operation constructor
	 */
	public DetectAndAssignCustodiansOperationImplementation() {
	}	
	
	@Override
	public void startTriggered() throws Exception 
	{
		LOGGER.info("Starting execution");
		
		DetectAndAssignCustodiansOperationImplementation currentOperation = this;
		
		try 
		{
			// Each parameter sits in its own try with an empty catch, so any exception, such as
			// Integer.parseInt rejecting a non-numeric value, leaves the field at its earlier
			// value and skips its log line.
			setCustodiansFromFolderName = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_folder_name}", this));
			addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromFolderNameEnabledFromParameter", "{set_custodian_from_folder_name}", setCustodiansFromFolderName));			
		}
		catch(Exception e)
		{}
		
		try 
		{
			setCustodiansFromFolderNameDepth = Integer.parseInt(executionContext.evalParametersIfSet("{custodian_folder_level}", this));
			addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFolderLevelFromParameter", "{custodian_folder_level}", setCustodiansFromFolderNameDepth));
		}
		catch(Exception e)
		{}
		
		try 
		{
			automaticDetectionFromFolderName = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_typical_folder_name}", this));
			addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromTypicalFolderNameEnabledFromParameter", "{set_custodian_from_typical_folder_name}", automaticDetectionFromFolderName));
		}
		catch(Exception e)
		{}
		
		try 
		{
			automaticDetectionFromFolderNameMaxDepth = Integer.parseInt(executionContext.evalParametersIfSet("{max_custodian_typical_folder_level}", this));
			addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianTypicalFolderLevelMaxDepthFromParameter", "{max_custodian_typical_folder_level}", automaticDetectionFromFolderNameMaxDepth));
		}
		catch(Exception e)
		{}
		
		try 
		{
			automaticDetectionFromPST = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_pst}", this));
			addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromPSTEnabledFromParameter", "{set_custodian_from_pst}", automaticDetectionFromPST));
		}
		catch(Exception e)
		{}
				
		// The work runs on its own thread so startTriggered returns at once; any Throwable is
		// stored with ERROR state, and the return skips trackFinished.
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				
				assignments = new HashMap<Item,String>();				
				// The base of two stages is the scope search plus the final assignment; each
				// enabled option adds one, so with folder-name and PST detection on, totalStages
				// is 4.
				totalStages = 2;
				currentStage = 0;
				if (automaticDetectionFromFolderName)
					totalStages++;
				if (automaticDetectionFromPST)
					totalStages++;
				if (interactiveAssignment)
					totalStages++;
				if (setCustodiansFromFolderName)
					totalStages++;
				if (setCustodiansFromDataSetMetadata) {
					totalStages++;
					
				}
				
				currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.SearchingForItems");

				// Parameters in the scope are resolved first, because the same resolved scope is
				// ANDed into every query in applyAssignments.
				scope = executionContext.evalParameters(scope, currentOperation);
				scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				
				addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery",scope));				
				addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount",scopeItems.size()));

				currentStage++;
				
				if (setCustodiansFromFolderName)
				{
					// A negative depth skips the work but still advances currentStage, so progress
					// stays in step with totalStages.
					if (setCustodiansFromFolderNameDepth >= 0) {
						addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromFolderNamesDepth",setCustodiansFromFolderNameDepth));
						currentStageName = iu.getFormattedString("DetectAndAssignCustodiansOperation.Stage.SettingCustodiansFromFolder",setCustodiansFromFolderNameDepth);
						setCustodiansFromFolderNames();
					}
					currentStage++;
				}
				
				if (automaticDetectionFromFolderName)
				{
					if (automaticDetectionFromFolderNameMaxDepth >= 0) {
						addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromFolderWithTypicalCustodianNamesMaxDepth",automaticDetectionFromFolderNameMaxDepth));
						currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.DetectingCustodiansFromFolderNames");
						detectCustodiansFromFolderNames();
					}
					currentStage++;
				}
				
				if (automaticDetectionFromPST)
				{
					addExecutionLog(iu.getString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromPSTFilesSentEmailsSenderName"));
					currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.DetectingCustodiansFromPSTFiles");
					detectCustodiansFromPSTFiles();
					currentStage++;				
				}
				
				if (setCustodiansFromDataSetMetadata) {
					addExecutionLog(iu.getString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromDataSetMetadata"));
					currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.SetCustodiansFromDataSetMetadata");
					setSetCustodiansFromDataSetMetadata();
					currentStage++;
				}
				
				LOGGER.info("Applying assignments");
				// The counters are reset so stale counts from the previous stage do not show while
				// assignment starts; applyAssignments sets the real total.
				currentStageTotalItems = 0;
				currentStageProcessedItems = 0;
				currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.AssigningCustodians");
				applyAssignments();
				currentStage++;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
			trackFinished();

		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
	
	/**
	 * For each in-scope PST with no assignment on its path, counts sender display names from its
	 * Sent folders and assigns the most frequent. For example, three Sent folders yielding Alice,
	 * Alice and Bob give Alice with 2. On a tie, whichever name the HashMap iterates first wins,
	 * because the comparison is strictly greater.
	 */
	private void detectCustodiansFromPSTFiles() throws IOException
	{
		currentStageTotalItems = 0;
		currentStageProcessedItems = 0;
		
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Searching for PST files");
		
		// The total counts every PST in the case; out-of-scope ones are skipped without advancing
		// the processed count.
		Set<Item> pstItems = executionContext.nuixCase.searchUnsorted("mime-type:application/vnd.ms-outlook");
		
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("  Items in scope: " + FormattingUtils.itemsCountToDisplay(pstItems.size()));
		
		currentStageTotalItems = pstItems.size();
		
		for (Item pstItem : pstItems) {
			if  (!scopeItems.contains(pstItem))
				continue;
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Handling pst file " + pstItem.getName());
			
			boolean pathHasCustodianAssigned = false;
			// The path includes the PST itself, so an assignment from an earlier folder stage on
			// the PST or any ancestor leaves this PST untouched.
			List<Item> pathItems = pstItem.getPath();
			for (Item pathItem : pathItems) {
				if (assignments.containsKey(pathItem)) {
					pathHasCustodianAssigned = true;
					break;
				}
			}
			if (pathHasCustodianAssigned) {
				// If path has custodian assigned, custodian assigned already to the full PST file
				currentStageProcessedItems++;
				continue;
			}
		
			// Matches Outlook folder items under this PST that match the name query, so each Sent
			// folder is searched separately.
			String query = "path-guid:" + pstItem.getGuid() + " mime-type:application/vnd.ms-outlook-folder (name:\"Sent Items\" OR \"Sent\")";
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("  Searching for Sent Items - " + query);
			
			Set<Item> sentItems = executionContext.nuixCase.searchUnsorted(query);
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("    Items in scope: " + FormattingUtils.itemsCountToDisplay(sentItems.size()));
			
			Map<String,Integer> tentativeCustodians = new HashMap<>();
			for (Item sentItem : sentItems)
			{
				query = "path-guid:" + sentItem.getGuid() + " mime-type:application/vnd.ms-outlook-note";
				
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("    Searching for Sent Emails - " + query);
				
				Set<Item> sentEmailsItems = executionContext.nuixCase.searchUnsorted(query);

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("      Items in scope: " + FormattingUtils.itemsCountToDisplay(sentEmailsItems.size()));
				
				// Each Sent folder casts at most one vote: the first email with a From address
				// carrying a non-blank personal name, with its first such address.
				boolean foundEmailWithSender = false;
				for (Item sentEmail : sentEmailsItems)
				{
					Communication communication = sentEmail.getCommunication();
					if (communication != null) {
						List<Address> fromAddresses = communication.getFrom();
						for (Address fromAddress : fromAddresses)
						{
							String tentativeCustodianName = fromAddress.getPersonal();
							if (tentativeCustodianName != null) {
								tentativeCustodianName = tentativeCustodianName.trim();
								if (tentativeCustodianName.length() > 0) {
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("        Found email with sender: " + tentativeCustodianName);
									
									int seenCustodianTimes = tentativeCustodians.getOrDefault(tentativeCustodianName, 0);
									tentativeCustodians.put(tentativeCustodianName, seenCustodianTimes+1);
									foundEmailWithSender = true;
									break;
								}
							}
						}
					}
					if (foundEmailWithSender)
						break;
				}
			}
			
			StringBuilder custodiansRepresentation = new StringBuilder();
			
			String mostFrequentCustodianName = "";
			int mostFrequentCustodianOccurrences = 0;
			for (String custodian : tentativeCustodians.keySet()) {
				
				int custodianOccurrences = tentativeCustodians.get(custodian);
				
				if (custodianOccurrences > mostFrequentCustodianOccurrences) {
					mostFrequentCustodianOccurrences = custodianOccurrences;
					mostFrequentCustodianName = custodian;
				}
				
				String representation = custodian + " (" + custodianOccurrences + "), ";
				custodiansRepresentation.append(representation);
			}
			
			// A zero count means no sender name was found anywhere, so the PST stays unassigned.
			if (mostFrequentCustodianOccurrences > 0)
			{
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("  Most frequent custodian: " + mostFrequentCustodianName);
				
				assignments.put(pstItem, mostFrequentCustodianName);
			}
			else
			{
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("  No custodians were identified");
			}
			currentStageProcessedItems++;
		}
	}
	
	/**
	 * Looks only at direct children of in-scope root items. The dataset's own custodian wins;
	 * otherwise the per-file metadata row is read at the column headed custodian, matched
	 * case-insensitively. A second such column throws IOException, which ends the operation thread
	 * in the ERROR state.
	 */
	private void setSetCustodiansFromDataSetMetadata() throws IOException {
		
			List<Item> rootItems = executionContext.nuixCase.getRootItems();
			
			long itemsWithoutCustodianHeader = 0;
				for (Item rootItem : rootItems) {
					if  (!scopeItems.contains(rootItem))
						continue;
					
					for (Item item : rootItem.getChildren()) {
						
						if  (!scopeItems.contains(item))
						{
							// This is logged at info level once per out-of-scope child.
							LOGGER.info("=== not in scope, skipping");
							continue;
						}
						// get Dataset Metadata
						DatasetMetadata dataSetMetadata = DatasetUtils.getFileDataSet(dataSetsMetadata, item);
						
						if (dataSetMetadata != null) {
							if (dataSetMetadata.getDatasetCustodian() != null) {
								assignments.put(item, dataSetMetadata.getDatasetCustodian());
							}
							else {
								int custodianPos = -1;
								List<String> header = dataSetMetadata.getMetadataFieldNames();
								if (header != null) {
									for(int i=0; i< header.size(); i++) {
										if (header.get(i).equalsIgnoreCase("custodian")) {
											if (custodianPos != -1)
												throw new IOException(iu.getFormattedString("DataSetMetadata.Exception.ColumnFoundMultipleTimes",	"Custodian"));
											custodianPos = i;
											LOGGER.info("Detected custodian at column " + (i+1));
										}
									}
								}

								if (custodianPos > -1) {
									String custodian = null;
									// Rows are keyed by the item's relative path; with header
									// [Name, Custodian], custodianPos is 1, so a row [a.txt, Jane]
									// assigns Jane, while a missing or one-cell row leaves the
									// item unassigned.
									List<String> fileMetadata = dataSetMetadata.getFilesMetadata().get(DatasetUtils.getRelativePathForDatasetItem(item));
									if (fileMetadata != null && fileMetadata.size()  > custodianPos) {
										custodian = fileMetadata.get(custodianPos);
									}
									
									if (custodian == null || custodian.length() == 0) {
										itemsWithoutCustodianHeader++;
									}
									else
									{
										assignments.put(item, custodian);
									}
								}
								else {
									itemsWithoutCustodianHeader++;
								}
							}
						}
					}
				}
	}

	/**
	 * Walks from each root item; the per-item overload decides which folders get their own name as
	 * custodian.
	 */
	private void setCustodiansFromFolderNames() throws IOException
	{
		readFirstNamesDictionary();
		
		List<Item> rootItems = executionContext.nuixCase.getRootItems();
		
		for (Item item : rootItems) {
			setCustodiansFromFolderNames(item);
		}
	}

	private void detectCustodiansFromFolderNames() throws IOException
	{
		readFirstNamesDictionary();
		
		List<Item> rootItems = executionContext.nuixCase.getRootItems();
		
		for (Item item : rootItems) {
			detectCustodiansFromFolderNames(item);
		}
	}
	
	/**
	 * Loads three classpath word lists into firstNames, one entry per line. Splitting on runs of
	 * CR/LF drops blank lines between entries. A read failure is logged and the next list is still
	 * loaded.
	 */
	private void readFirstNamesDictionary() {
		List<String> dictionaryNames = new ArrayList<>();
		dictionaryNames.add("/dictionary/EnglishNames.txt");
		dictionaryNames.add("/dictionary/FrenchNames.txt");
		dictionaryNames.add("/dictionary/IrishNames.txt");
		firstNames = new HashSet<>();
		for (String dictionaryName : dictionaryNames) {
			LOGGER.info("Loading dictionary " + dictionaryName);
			try (InputStream stream = this.getClass().getResourceAsStream(dictionaryName)) {
				String script = IOUtils.toString(stream, StandardCharsets.UTF_8);
				String[] lines = script.split("[\\r\\n]+");
				for (String line : lines)
				{
					firstNames.add(StringUtils.strip(line).toLowerCase());
				}
			} catch (IOException e) {
				LOGGER.error("Cannot read dictionary", e);
			}
		}
	}

	/**
	 * Depth is the path-name count minus one. With depth 1, a root item recurses into its
	 * container children, and a child container at depth 1 gets its own name as custodian. The
	 * walk goes no deeper than the target depth and follows only containers.
	 */
	private void setCustodiansFromFolderNames(Item item)
	{
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Processing item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName());
		
		if  (!scopeItems.contains(item))
			return;
		
		if ((item.getPathNames().size() - 1) < setCustodiansFromFolderNameDepth)
		{
			List<Item> children = item.getChildren();
			for (Item child : children) {
				if (child.isKind("container")) {
					setCustodiansFromFolderNames(child);
				}
			}
		}
		else if ((item.getPathNames().size() - 1) == setCustodiansFromFolderNameDepth)
		{
			// A PST at the target depth uses its PST Name property when present, otherwise its
			// item name.
			if (item.getType().getName().equals("application/vnd.ms-outlook"))
			{
				// Item is PST, it should use PST name instead
				Object pstName = item.getProperties().get("PST Name");
				if (pstName != null) {
					assignments.put(item, pstName.toString());
					return;
				}
			}
			
			assignments.put(item, item.getName());
		}
	}
	
	/**
	 * Treats a folder as a person's name if, after normalising, it splits into one to three tokens
	 * with at least one dictionary first name. A token also counts if it is a hyphenated pair
	 * whose two halves are both in the dictionary. The custodian is the tokens capitalised and
	 * joined by spaces.
	 */
	private void detectCustodiansFromFolderNames(Item item)
	{
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Processing item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName());
		
		if  (!scopeItems.contains(item))
			return;
		
		String itemName = item.getName();
		itemName = StringUtils.stripAccents(itemName);
		// Camel case becomes underscore-separated, so JaneDoe becomes jane_doe and later splits
		// into jane and doe.
		itemName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, itemName);
		// The camel-case step puts an underscore after an apostrophe followed by a capital;
		// removing it keeps names like O'Brien as a single token.
		itemName = itemName.replace("'_", "'");
		
		String[] splits = itemName.split("[,;0123456789\\[\\]\\(\\)\\._\\s]+");

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("  Splits of -" + itemName + "-: " + splits.length);

		boolean folderIsName = false;
		StringBuilder assembledName = new StringBuilder();
		// Capping at three tokens keeps longer folder titles from being read as person names even
		// when one word is a first name.
		if (splits.length > 0 && splits.length <= 3) {
			int countNames = 0;
			for (String split : splits) {
				
				if (firstNames.contains(split.toLowerCase())) {
					countNames++;
				}
				else if (split.contains("-")) { // Hyphenated first names
					
					String[] splitParts = split.split("-");
					if (splitParts.length == 2)
					{
						if (firstNames.contains(splitParts[0].toLowerCase()) &&
							firstNames.contains(splitParts[1].toLowerCase()))
						{
							countNames++;
						}
							
					}
				}
				
				if (assembledName.length() > 0)
					assembledName.append(" ");
				assembledName.append(StringUtils.capitalize(split));
			}
			if (countNames > 0)
			{
				folderIsName = true;
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("  Folder is name ");
			}
		}
		
		if (folderIsName) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("  Detected custodian: " + assembledName);
			
			assignments.put(item, assembledName.toString());
		} else if ((item.getPath().size()) <= automaticDetectionFromFolderNameMaxDepth &&
				   !item.getType().getName().equals("application/vnd.ms-outlook"))
		{
			List<Item> children = item.getChildren();
			for (Item child : children) {
				if (child.isKind("container")) {
					detectCustodiansFromFolderNames(child);
				}
			}
		}
									
	}
	
	/**
	 * Annotates each assigned item and its descendants, minus subtrees that belong to another
	 * assignment. For example, with folder A set to Jane and PST P inside A set to John, A's query
	 * is (guid:A OR path-guid:A) AND NOT (guid:P OR path-guid:P), ANDed with scope, so P's items
	 * receive only John.
	 */
	private void applyAssignments() {
		currentStageTotalItems = assignments.size();
		currentStageProcessedItems = 0;

		Map<String,Set<String>> itemsGuidsExclusionsGuids = new HashMap<String,Set<String>>();
		BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

		// Reserve all neccessary GUIDs
		for (Item item : assignments.keySet()) {
			// Sets are created for every assigned GUID first, so an ancestor's set exists before
			// any descendant adds to it, whatever order the map iterates in.
			itemsGuidsExclusionsGuids.put(item.getGuid(), new HashSet<String>());
		}
		
		// register assignments
		for (Item item : assignments.keySet()) {
			List<Item> itemPaths = item.getPath(); // Item and all items above it
			for (Item itemPath : itemPaths) { // each ancestor
				// The item's own path entry is skipped so an item never excludes itself.
				if (itemPath.equals(itemPaths.get(itemPaths.size()-1))) {
					// the last path element is the item itself
					break;		
				}
				if (itemsGuidsExclusionsGuids.containsKey(itemPath.getGuid())) {
					Set<String> exclusionsGuids = itemsGuidsExclusionsGuids.get(itemPath.getGuid());
					exclusionsGuids.add(item.getGuid());
				}
			}
			// Ensures the item has an exclusion set, keeping any GUIDs that assigned descendants
			// visited earlier have already added to it.
			itemsGuidsExclusionsGuids.putIfAbsent(item.getGuid(), new HashSet<>());
		}
		
		// sort assignments by item position
		SortedMap<TreePosition, Item> sortedItems = new TreeMap<TreePosition, Item>();
		// Assignments are applied in TreePosition order rather than HashMap order; items with
		// equal positions would collapse to one entry.
		for (Item item : assignments.keySet()) {
			sortedItems.put(item.getPosition(), item);
		}
		
		for (TreePosition treePosition : sortedItems.keySet()) {
			Item item = sortedItems.get(treePosition);
			String custodian = assignments.get(item);

			LOGGER.info("Assigning to item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName() + "\tCustodian: " + custodian);
			
			StringBuilder exclusions = new StringBuilder();
			for (String exclusion : itemsGuidsExclusionsGuids.get(item.getGuid()))
			{
				if (exclusions.length() > 0)
					exclusions.append(", ");
				exclusions.append(exclusion);
			}
			
			LOGGER.info("  Exclusions: " + exclusions.toString());
			
			String query = "guid:" + item.getGuid() + " OR path-guid:" + item.getGuid();
			
			StringBuilder exclusionsQuery = new StringBuilder();
			for (String exclusion : itemsGuidsExclusionsGuids.get(item.getGuid())) {
				if (exclusionsQuery.length() > 0)
					exclusionsQuery.append(" OR ");
				String exclusionQuery = "(guid:" + exclusion + " OR path-guid:" + exclusion + ")";
				exclusionsQuery.append(exclusionQuery);
			}
			
			if (exclusionsQuery.length() > 0)
				query = "(" + query + ") AND NOT (" + exclusionsQuery.toString() + ")";
			query = NuixUtils.addAndQuery(scope,query);
			
			LOGGER.info("  Query: " + query);
			
			try
			{

				Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(query);
				
				LOGGER.info("  Items in scope: " + FormattingUtils.itemsCountToDisplay(itemsInScope.size()));
				// The sentinel text clears custodians on the matched items instead of writing a
				// custodian literally named that.
				if (custodian.equals(NO_CUSTODIAN)) {
					bulkAnnotater.unassignCustodian(itemsInScope);
					addExecutionLog(iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Log.UnassignedCustodianFrom",itemsInScope.size(),item.getName()));
				}
				else {
					bulkAnnotater.assignCustodian(custodian,itemsInScope);
					addExecutionLog(iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Log.AssignedCustodian",itemsInScope.size(),custodian,item.getName()));
				}
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot execute query", e);
				addWarning("Cannot execute query, " + e.getMessage());
			}
			
			currentStageProcessedItems++;
		}
	}
		

	/**
	 * Combines two-decimal percent and stage name, e.g. 31.25% / stage name; the percent part is
	 * dropped when the value is NaN.
	 */
	@Override
	public String getPrintablePercentageComplete() 
	{
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}
		
		if (currentStageName != null && currentStageName.length() > 0)
		{
			result += " / " + currentStageName;
		}
		
		return result;
	}

	@Override
	protected double getPercentageComplete() {
		double result = 0;
		if (totalStages > 0)
		{
			double stagePercentage = 0.0;
			if (currentStageTotalItems > 0)
				stagePercentage = (double)currentStageProcessedItems / (double)currentStageTotalItems;
			// With 4 stages, currentStage 1 and 30 of 120 items done, the result is (1 + 0.25) / 4
			// = 0.3125.
			result = ((double)currentStage + stagePercentage) / (double)totalStages; 
		}
		// Clamping keeps the value strictly between 0 and 1, so it never reads as not started or
		// finished.
		result = Math.max(0.0001, Math.min(0.9999, result));
		return result;
	}

	/**
	 * The map is stored as given, and the dataset-metadata stage reads it later.
	 */
	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
		this.dataSetsMetadata = datasetsMetadata;	
	}	
}
