package com.ralravia.automate.workflow.core.execution.operations;

import com.ibm.icu.util.ULocale;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewProperty;
import com.ralravia.automate.workflow.core.utils.general.NuixEmailUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.ProductionSetItem;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

	private transient Set<String> processingStageNamesExcludedFromOverview;
	private transient Map<String,String> productionSetGuidToName;

	/**
	 * Computes the category labels an item contributes to a report view, based on the view's field type.
	 * Multi-level labels are joined with the unit separator character (\u001f).
	 */
	private List<String> getItemStatsCategories(Item item, ReportViewFieldType reportViewFieldType, String reportViewTagName, Map<ReportViewProperty,Object> reportViewDateProperties, Map<String,Set<Item>> processingStagesItems, Map<String,Set<Item>> irregularItems){
		List<String> categories = new ArrayList<String>();
		try{
			switch (reportViewFieldType) {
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
					
					// Non-communication items and communications with no addresses share the
					// "[n/a]" bucket.
					if(allAddresses.size() == 0){
						categories.add("[n/a]");
					}else{
						categories.addAll(NuixEmailUtils.getDomains(allAddresses));
					}
				}
				break;
			case BATCH_LOAD_DATE:
				// A failure here only logs a warning and adds no category, unlike the outer catch,
				// which adds "[n/a]".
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
				// Element 0 of the item's path is its top-level evidence container.
				categories.add(item.getCaseName()+"\u001f"+((Item)item.getPath().get(0)).getName());
				break;
			case CATEGORY:
				categories.add(item.getItemCategory());
				break;
			case CUSTODIAN:
				{
					String value = item.getCustodian();
					// Null and empty custodians both map to "[n/a]", so they form one bucket.
					if(value == null || value.length() == 0){
						value = "[n/a]";
					}
					categories.add(value);
				}
				break;
			case EVIDENCE_CONTAINER:
				categories.add(((Item)item.getPath().get(0)).getName());
				break;
			case EVIDENCE_CONTAINER_CUSTODIAN:
				{
					String value = item.getCustodian();
					if(value == null || value.length() == 0){
						value = "[n/a]";
					}
					categories.add(((Item)item.getPath().get(0)).getName()+"\u001f"+value);
				}
				break;
			// Items with no exclusion add no category, so they do not appear in this view.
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
						String value = getExtension(item);
						// getExtension reports a missing extension as "[n/a]". Inside parentheses
						// it is shown as "n/a", and real extensions get a dot, so "PDF" becomes
						// "(.pdf)".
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
			case IRREGULAR:
				// An item can sit in several irregular categories and then contributes one label
				// for each.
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
				// The extension lookup is skipped when there are no irregular categories, since no
				// label could be produced.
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
				if(item.getKind().getName().equals("image")){
					try{
						// A missing or non-integer width is caught below
						int size = (int)item.getProperties().get("Width");
						// Up to 1000 the buckets are 100 wide, and up to 5000 they are 1000 wide.
						// For example, 250 gives "200 - 299", 1000 gives "1000 - 1099", and 3500
						// gives "3000 - 3999". Items of other kinds add no category at all.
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
				if(item.getKind().getName().equals("image")){
					try{
						// A missing or non-integer height is caught below
						int size = (int)item.getProperties().get("Height");
						if(size<=1000) {
							int lowerBound;
							int upperBound;
							// size/100 is integer division, so the result is already floored and
							// this gives the same buckets as the width case.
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
			case ITEM_DAY:
				{
					DateTime itemDateTime = getItemDateTime(item);
					// Dates before 1970 or after 2099 are treated as missing, which keeps
					// placeholder or corrupt dates out of the day buckets.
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
					// The report view must supply these properties as Integers. If one is absent,
					// the unboxing throws and the outer catch yields "[n/a]".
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

						// Everything before the start year and month falls into a single "[older]"
						// bucket, and everything after the end falls into "[newer]". With start
						// 2020-03, an item from 2020-02 is "[older]".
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
			// Metadata views add no per-item category here.
			case METADATA:
				break;
			case LANGUAGE:
				{
					String value = item.getLanguage();
					
					if(value != null && value.length() != 0){
						// The language code is turned into a display name in the JVM's default
						// locale.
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
				// An item with no production sets gets "[n/a]". Otherwise it gets one label per
				// production set, looked up by GUID.
				if (productionSetItems.isEmpty()) {
					categories.add("[n/a]");
				} else {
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
			case ITEMSET_ORIGINALS_DUPLICATES:
			{
				// The flag records whether either loop added anything, so "[n/a]" is added only
				// when the item is neither an original nor a duplicate in any item set.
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
				// Stages in the exclusion set never produce a category, even when they contain the
				// item.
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
					tagName = executionContext.evalParameters(tagName, this);
					boolean match = false;	
					
					// Trailing separators are stripped so that "Review|" and "Review" behave the
					// same in the equality and prefix checks below.
					while(tagName.endsWith("|")){
						tagName = tagName.substring(0,tagName.length()-1);
					}
					
					reportViewTagName = tagName;
					
					// Matching has three outcomes. A tag equal to the view tag counts as "[root]".
					// A blank view tag lists every item tag as it is. Otherwise only child tags
					// are kept, with the prefix removed: view tag "Review" and item tag
					// "Review|Hot|Urgent" give "Hot|Urgent". A tag like "Reviewed" does not match,
					// because the prefix must end with "|".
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
				Communication communication = item.getCommunication();
				
				// Only To, Cc and Bcc are used here. Unlike ALL_DOMAINS, the sender is left out.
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
				// Items without sender addresses add no category rather than "[n/a]".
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

}
