package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.workflow.core.execution.options.report.ExcludeDates;
import com.ralravia.automate.workflow.core.execution.options.report.ReportMeasure;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewProperty;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.SizeUnit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nuix.Case;
import nuix.Item;
import nuix.ItemSet;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
	private transient List<Case> cases;
	private transient Set<String> processingStageNamesExcludedFromOverview;
	
	/**
	 * Converts the measure chosen by sizeMethod into sizeUnit by dividing by the unit's value. The
	 * combined methods add their byte counts before dividing, so AUDITED_TEXT_SIZE with
	 * auditedSize 3000, textSize 1000 and a unit value of 1000 gives 4.0.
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
			// Any size method without a case here fails the report instead of returning a size of
			// zero.
			default:
				throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
		}
	}
	
	/**
	 * Single-field form: no secondary field, so ITEMSET_ORIGINALS_DUPLICATES lists every item set.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<ReportViewProperty,Object> fieldDatesProperties, Set<String> originalCategories) throws IOException{
		return normalizeCategories(reportViewFieldType, fieldDatesProperties, originalCategories, null, null);
	}
	/**
	 * Returns the full ordered category list for one report field. It adds expected categories
	 * that have no values, so empty rows and columns still appear.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<ReportViewProperty,Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType secondaryFieldType, String secondaryCategory) throws IOException{
		// Works on a copy so the caller's originalCategories set is never modified.
		Set<String> categories = new HashSet<String>();
		categories.addAll(originalCategories);

		if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR){
			int startYear = (Integer)fieldDatesProperties.get(ReportViewProperty.START_YEAR);
			int endYear = (Integer)fieldDatesProperties.get(ReportViewProperty.END_YEAR);
			ExcludeDates excludeDates = (ExcludeDates)fieldDatesProperties.get(ReportViewProperty.EXCLUDE);
			
			int effectiveStartYear = startYear;
			int effectiveEndYear = endYear;
			
			// Trim year bounds down to edges with values
			if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES){
				// Each loop stops once start meets end, so at least one year is always kept even
				// when no year in range has values.
				while (effectiveStartYear != effectiveEndYear && !categories.contains(String.valueOf(effectiveStartYear))){
					effectiveStartYear++;
				}
				
				while (effectiveStartYear != effectiveEndYear && !categories.contains(String.valueOf(effectiveEndYear))){
					effectiveEndYear--;
				}
			}
			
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
				// The same trimming by month. One month always remains even if the whole range is
				// empty.
				while ((effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth)){
					String key = null;
					if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH){
						// Months are zero-padded so that text ordering matches date ordering:
						// "2020-02" sorts before "2020-10".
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
				// Compares year*12+month as a single month count, which handles year rollover. For
				// example, 2020-12 gives 24252 and 2021-01 gives 24253.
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
			// Lists every case name, including cases that have no items in the report.
			for(Case currentCase : cases){
				categories.add(currentCase.getName());
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER){
			for(Case currentCase : cases){
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers){
					categories.add(currentCase.getName() + "\u001f" + evidenceContainer.getName());
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN){
			for(Case currentCase : cases){
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers){
					// Pairs every evidence container with every custodian in the same case,
					// whether or not that pair has items.
					for(String custodian : currentCase.getAllCustodians()){
						categories.add(evidenceContainer.getName() + "\u001f" + custodian);
					}
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.TAG){
			String tagName = fieldDatesProperties.get(ReportViewProperty.TAG_NAME).toString();

			// Trailing delimiters are stripped so the prefix test below matches. A tag name of
			// "A|B||" becomes "A|B", and case tag "A|B|C" then yields category "C".
			while(tagName.endsWith("|")){
				tagName = tagName.substring(0, tagName.length() - 1);
			}
			
			Set<String> categoryTags = new HashSet<String>();
			for(String caseTag : executionContext.nuixCase.getAllTags()){
				String caseTagWithDelimiter = caseTag + "|";

				if(caseTag.startsWith(tagName+"|")){
					// Strip parent and delimiter from category tag names
					categories.add(caseTag.substring(tagName.length() + 1));
				}
			}
		}
		else if( reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT ||
				 reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH){
			// Fixed height and width buckets: 0 - 99 through 900 - 999 in steps of 100, then 1000
			// - 1999 through 4000 - 4999 in steps of 1000, then "> 5000".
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
		// A case-insensitive text sort. It orders years and padded months correctly because they
		// all have the same width.
		Collections.sort(resultingCategories, String.CASE_INSENSITIVE_ORDER);

		List<String> itemSetNames = new ArrayList<String>();
		if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR ||
			reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH ||
			reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH){

			// The marker categories are pulled out of the alphabetical order. [older] then goes
			// first, and [newer] and [n/a] go last, so the dates stay contiguous.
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
			
			for(ItemSet itemSet : executionContext.nuixCase.getAllItemSets()){
				itemSetNames.add(itemSet.getName());
			}
			Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
		}
		
		if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES){
			// When the secondary field is ITEMSET, only the originals and duplicates pair for that
			// one item set is shown. For the [n/a] item set, only [n/a] is shown.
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
				// Without an ITEMSET secondary field, the list is rebuilt as [n/a] followed by an
				// originals and duplicates pair for each item set, in sorted order.
				resultingCategories.clear();
				resultingCategories.add("[n/a]");
				for(String itemSetName : itemSetNames){
					resultingCategories.add(itemSetName+" (Originals)");
					resultingCategories.add(itemSetName+" (Duplicates)");
				}
			}
		}
		
		if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES){
			resultingCategories.clear();
			resultingCategories.add("[n/a]\u001f[n/a]");
			for(String itemSetName : itemSetNames){
				resultingCategories.add(itemSetName+"\u001fOriginals");
				resultingCategories.add(itemSetName+"\u001fDuplicates");
			}
		}
		
		if (reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE){
			resultingCategories.clear();
			// Processing stages keep their configured order rather than alphabetical order. The
			// name is element 0 of each entry, and stages excluded from the overview are left out.
			for(Object[] processingStageDetails : processingStages){
				String processingStageName = processingStageDetails[0].toString();
				if(!processingStageNamesExcludedFromOverview.contains(processingStageName)){
					resultingCategories.add(processingStageName);
				}
			}
		}
		
		if ( reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT ||
				 reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH){
			// The buckets are rebuilt after the sort because alphabetical order would put "1000 -
			// 1999" before "200 - 299". This keeps them in numeric order.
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
