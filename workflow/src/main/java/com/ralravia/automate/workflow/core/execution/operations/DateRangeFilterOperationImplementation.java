/*
 * Runs a date range filter on a background thread and then tags or excludes the matching items. It
 * searches the case for the scope query and can replace dateBefore and dateAfter with dates taken
 * from the {filter_before_date} and {filter_after_date} parameters. It then builds a range query
 * on item date, top-level item date or named date properties, expands the hits by the action
 * scope, and keeps only the expanded items that are also in scope. Finally it hands those items to
 * the bulk annotater. The worker thread writes stage and stageId, and the progress methods read
 * them from other calls. Any failure is stored in exception and sets executionState to ERROR
 * instead of being thrown to the caller.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.FilterActionType;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemEventCallback;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateRangeFilterOperationImplementation extends DateRangeFilterOperation {

	/**
	 * The logger is created under the base operation class, so log lines from this implementation
	 * are filed under that class.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DateRangeFilterOperation.class);

	/**
	 * Label of the current stage for the progress text. It is set by the worker thread and read by
	 * getPrintablePercentageComplete.
	 */
	private transient String stage;
	/**
	 * Stage index from 0 to 3 that getPercentageComplete turns into a fraction. For example, stage
	 * 2 gives 2/3.0, which is about 0.667.
	 */
	private transient int stageId;

	@Override
	protected void startTriggered() throws Exception {

		// startTriggered only builds and starts this thread, so it returns before any search is
		// run.
		startTriggerThread = new Thread(() -> {

			try {
				stage = iu.getString("DateRangeFilterOperation.Stage.FindingItems");
				stageId = 0;

				executionContext.closeAllTabs();

				// Evaluate parameters
				scope = executionContext.evalParameters(scope, this);
				actionName = executionContext.evalParameters(actionName, this);

				// Output execution parameters
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ScopeQuery", scope));

				// Single call to retrieve scope items.
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeCount", scopeItems.size()));

				// An empty scope ends the run as finished with a warning, before any date
				// parameters are parsed or any query is built.
				if (scopeItems.size() == 0) {
					addWarning(iu.getString("DateRangeFilterOperation.Warning.NoItemsFoundInScope"));
					trackFinished();
					return;
				}

				// Parse filter before date
				String filterBeforeDateParameter = "{filter_before_date}";
				// If the placeholder has no value, evaluation returns the same text, and that
				// equality is the test below.
				String evaluatedFilterBeforeDateParameter = executionContext.evalParameters(filterBeforeDateParameter, this);

				// If date parameters are the same, we don't have any filtering to be done for the before date
				try {
					// When the placeholder is unchanged, dateBefore keeps the value it already had
					// from the operation's settings.
					if (!filterBeforeDateParameter.equals(evaluatedFilterBeforeDateParameter)) {

						// Parse date string to DateTime object using Nuix standard format
						DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder()
								.appendOptional(DateTimeFormat.forPattern("YYYYMMdd").getParser())
								.toFormatter();

						// Moving forward one day and back one millisecond makes the before date
						// cover the whole day. An input for day D becomes 23:59:59.999 on D, so
						// the upper bound includes items from D.
						DateTime dateTime = DateTime.parse(evaluatedFilterBeforeDateParameter, nuixDateTimeFormat).plusDays(1).minusMillis(1);
						dateBefore = dateTime.toDate();
						LOGGER.info("Parsed specified filter before date " + dateBefore.toString() + " from " + filterBeforeDateParameter + " with Nuix format");
						addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.FilterBeforeDateFromParameter", "{filter_before_date}", dateBefore.toString()));

					}
				} catch (Exception e) {
					LOGGER.error("Failed to parse before date: ", e);
					// A date that cannot be parsed only adds a warning. The run goes on with the
					// earlier dateBefore.
					addWarning(iu.getFormattedString("DateRangeFilterOperation.Log.InvalidFilterBeforeDateParameter", "{filter_before_date}", evaluatedFilterBeforeDateParameter));
				}

				// Parse filter after date
				String filterAfterDateParameter = "{filter_after_date}";
				String evaluatedFilterAfterDateParameter = executionContext.evalParameters(filterAfterDateParameter, this);

				// If date parameters are the same, we don't have any filtering to be done for after date
				try {
					if (!filterAfterDateParameter.equals(evaluatedFilterAfterDateParameter)) {

						// Parse date string to DateTime object using Nuix standard format
						DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder()
								.appendOptional(DateTimeFormat.forPattern("YYYYMMdd").getParser())
								.toFormatter();

						// Unlike the before date, the after date is not shifted, so it stays at
						// the start of the parsed day.
						DateTime dateTime = DateTime.parse(evaluatedFilterAfterDateParameter, nuixDateTimeFormat);
						dateAfter = dateTime.toDate();
						LOGGER.info("Parsed specified filter after date " + dateAfter.toString() + " from " + filterAfterDateParameter + " with Nuix format");
						addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.FilterAfterDateFromParameter", "{filter_after_date}", dateAfter.toString()));

					}
				} catch (Exception e) {
					LOGGER.error("Failed to parse after date: ", e);
					// As with the before date, a parse failure only warns, and dateAfter keeps its
					// earlier value.
					addWarning(iu.getFormattedString("DateRangeFilterOperation.Log.InvalidFilterAfterDateParameter", "{filter_after_date}", evaluatedFilterAfterDateParameter));
				}

				LOGGER.info("Searching for items in date range: " + getDateIntervalToString() + " with criteria " + dateCriteria);
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateRange", getDateIntervalToString()));
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateCriteria", dateCriteria));

				// If between dates, warn if start date is after end date
				if ((dateFilterIntervalType.equals(DateFilterIntervalType.BETWEEN) ||
						dateFilterIntervalType.equals(DateFilterIntervalType.NOT_BETWEEN))
						&& dateBefore.before(dateAfter)) {
					// A reversed range only adds a warning. The query is still built with the
					// dates as they are.
					addWarning(iu.getString("DateRangeFilterOperation.Warning.DateRangeReversed"));
				}

				// Get date range for query
				String dateRangeQuery = getDateRangeQuery();
				LOGGER.info("Built date range query: " + dateRangeQuery);

				// Build query
				String dateQuery = "";
				// Each criterion puts a field prefix in front of the same bracketed range from
				// getDateRangeQuery.
				switch (dateCriteria) {
					case ITEM_DATE:
						dateQuery = "item-date:" + dateRangeQuery;
						break;
					case TOP_LEVEL_ITEM_DATE:
						dateQuery = "top-level-item-date:" + dateRangeQuery;
						break;
					case DATE_PROPERTIES:
						// Each property name is evaluated, quoted and joined with OR. The HashSet
						// removes duplicate clauses, so the order of the OR terms is not fixed.
						Set<String> datePropertyQueries = new HashSet<>();
						for (String datePropertyName : datePropertyNames) {
							datePropertyName = executionContext.evalParameters(datePropertyName, this);
							String datePropertyQuery = "date-properties:\"" + datePropertyName + "\":" + dateRangeQuery;
							datePropertyQueries.add(datePropertyQuery);
						}
						dateQuery = String.join(" OR ", datePropertyQueries);
				}
				// NOT_BETWEEN reuses the BETWEEN range and negates the whole date query here.
				if (dateFilterIntervalType == DateFilterIntervalType.NOT_BETWEEN) {
					dateQuery = "NOT (" + dateQuery + ")";
				}

				LOGGER.info("Built final date query: " + dateQuery);

				// NuixUtils.addAndQuery combines the scope and the date query into the search that
				// is actually run.
				String filterQuery = NuixUtils.addAndQuery(scope, dateQuery);

				LOGGER.info("Searching for items in scope within date range, filterQuery = " + filterQuery);

				Set<Item> filterItems = executionContext.nuixCase.searchUnsorted(filterQuery);
				addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeItemsWithinDateRangeCount", filterItems.size()));

				// Identify items to label based on action scope
				stage = iu.getString("DateRangeFilterOperation.Stage.ApplyingActionScope");
				stageId = 1;

				LOGGER.info("Matching items using action scope " + filterActionScope);
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionScope", filterActionScope));

				Set<Item> matchedItems = null;

				// Depending on the action criteria, return corresponding items
				switch (filterActionScope) {
					case MATCHES:
						matchedItems = filterItems;
						break;
					case ALL_FAMILIES:
						matchedItems = executionContext.nuixUtilities.getItemUtility().findFamilies(filterItems);
						break;
					case ALL_DESCENDANTS:
						matchedItems = executionContext.nuixUtilities.getItemUtility().findDescendants(filterItems);
						break;
					case MATCHES_DESCENDANTS:
						matchedItems = executionContext.nuixUtilities.getItemUtility().findItemsAndDescendants(filterItems);
						break;
					case TOP_LEVEL:
						matchedItems = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(filterItems);
						break;
				}

				// A scope value with no case above leaves matchedItems null. That ends the run in
				// the ERROR state through the catch below.
				if (matchedItems == null) {
					throw new Exception(iu.getFormattedString("DateRangeFilterOperation.Exception.FailedToMatchScopeItems", filterActionScope));
				}

				addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ActionScopeCount", matchedItems.size()));

				// Intersect matched items with items in scope
				LOGGER.info("Intersecting action scope matched items with global scope: " + scope);
				// Expanding to families, descendants or top-level items can reach items outside
				// the original scope. The intersection keeps only scope items.
				Set<Item> actionItems = executionContext.nuixUtilities.getItemUtility().intersection(scopeItems, matchedItems);

				// Apply action
				stage = filterActionType == FilterActionType.TAG ? "Tag" : "Exclusion";
				stageId = 2;

				String action = getActionName();

				LOGGER.info("Applying action " + filterActionType + " to matched items");
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.Action", filterActionType));
				addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionName", action, actionName));

				// The callback lambda can only capture effectively final variables, so an
				// AtomicLong holds the failure count it changes.
				AtomicLong countItemsFailedToAction = new AtomicLong(0);

				// An empty set skips the annotater entirely. The applied count logged below is
				// then 0.
				if (actionItems.size() > 0) {

					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

					ItemEventCallback itemEventCallback = itemEventInfo -> {
						if (itemEventInfo.getFailure() != null) {
							LOGGER.error("Failed to apply action to item " + itemEventInfo.getItem().getGuid(), itemEventInfo.getFailure());

							countItemsFailedToAction.getAndIncrement();
						}
					};

					switch (filterActionType) {
						case TAG:
							bulkAnnotater.addTag(actionName, actionItems, itemEventCallback);
							break;
						case EXCLUDE:
							bulkAnnotater.exclude(actionName, actionItems, itemEventCallback);
							break;
					}

				}

				stageId = 3;

				long countItemsActionFailed = countItemsFailedToAction.get();
				// The applied count is the total minus the failures reported by the callback. For
				// example, 100 action items with 3 failures are logged as 97 applied.
				long countItemsActionApplied = actionItems.size() - countItemsActionFailed;
				addExecutionLog(iu.getNumeralFormattedString("DateRangeFilterOperation.Log.ActionCount", countItemsActionApplied, action));

				if (countItemsActionFailed > 0) {
					addWarning(iu.getNumeralFormattedString("DateRangeFilterOperation.Warning.FailedToApply", countItemsActionFailed, action));
				}

				trackFinished();

			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				exception = e;
				executionState = ExecutionState.ERROR;

			} catch (Throwable e) {

				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;

			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Construct Nuix date range query using most recent choices of @dateAfter and @dateBefore, considering the period related to the method @dateFilterIntervalType
	 * @return the resulting date range query
	 */
	private String getDateRangeQuery() {
		// Dates are formatted as yyyyMMdd-HHmmss.SSS, and the return statement then turns the dash
		// into T.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
		String dateRangeQuery = "";
		switch (dateFilterIntervalType) {
			case AFTER:
				dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO *]";
				break;
			case BEFORE:
				dateRangeQuery = "[* TO " + simpleDateFormat.format(dateBefore) + "]";
				break;
			case BETWEEN:
			case NOT_BETWEEN:
				dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO " + simpleDateFormat.format(dateBefore) + "]";
				break;
			default:
				// An interval type with no case above gives an open range that matches any date.
				dateRangeQuery = "[* TO *]";
		}
		// replaceAll works on the whole query, but the bracket and TO text contain no dashes, so
		// only the date separators change.
		return dateRangeQuery.replaceAll("-", "T");
	}

	/**
	 * @return a string representing the period using most recent choices of @dateAfter and @dateBefore, according to @dateFilterIntervalType
	 */
	private String getDateIntervalToString() {
		// An interval type with no case below leaves this empty, and the log lines then show no
		// range.
		String dateIntervalString = "";
		switch (dateFilterIntervalType) {
			case AFTER:
				dateIntervalString = "After " + FormattingUtils.dateToLocalString(dateAfter);
				break;
			case BEFORE:
				dateIntervalString = "Before " + FormattingUtils.dateToLocalString(dateBefore);
				break;
			case BETWEEN:
				dateIntervalString = "Between " + FormattingUtils.dateToLocalString(dateAfter) + " and " + FormattingUtils.dateToLocalString(dateBefore);
				break;
			case NOT_BETWEEN:
				dateIntervalString = "Not between " + FormattingUtils.dateToLocalString(dateAfter) + " and " + FormattingUtils.dateToLocalString(dateBefore);
				break;
		}
		return dateIntervalString;
	}

	@Override
	protected double getPercentageComplete() {
		// Stages 0 to 3, reported as a fraction of the last stage
		double percentageComplete = stageId/3.0;
		// stageId reaches 3 before trackFinished runs. The cap keeps the display below 100% until
		// the state is FINISHED, and the floor shows a small nonzero value as soon as the run has
		// started.
		percentageComplete = executionState != ExecutionState.FINISHED ? Math.min(percentageComplete, .9999) : percentageComplete;
		percentageComplete = executionState != ExecutionState.NOT_STARTED ? Math.max(percentageComplete, .0001) : percentageComplete;
		return percentageComplete;
	}

	/**
	 * The output is the normalized percentage with two decimals, then the stage label, joined by "
	 * / ". For example, stage 1 gives "33.33% / " followed by the label. A NaN percentage leaves
	 * only the label.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if (stage != null && stage.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stage;
		}

		// No need to output e.g. "3 out of 10" since we are using percentage instead to represent that...

		return result;
	}
}
