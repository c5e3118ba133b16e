/*
 * Collects shared String labels: the operation kinds used to group utilization, the product names
 * used to tag it, and a prefix for statistics file names. Every value is a compile-time constant,
 * so Java copies it into each class that uses it. A changed label only reaches those classes after
 * they are recompiled, and code matching on these labels depends on their exact spelling and
 * spacing.
 */
package com.ralravia.automate.utils.utilization;

/**
 * Utilization constants.
 */
public class UtilizationConstants{

	// Operation definitions
	public static final String EVIDENCE_CONTAINER="Evidence Container";
	public static final String CUSTODIAN="Custodian";
	public static final String LANGUAGE="Language";
	public static final String TAG="Tag";
	public static final String MONTH="Month";
	public static final String ITEM_SET="Item Set";
	public static final String ITEM_SET_ORIGINALS="Item Set Originals";
	public static final String ITEM_SET_DUPLICATES="Item Set Duplicates";
	public static final String PRODUCTION_SET="Production Set";
	public static final String EXCLUSION="Exclusion";
	public static final String MANUAL_JOB="Manual Job";
	public static final String AUTOMATED_JOB="Automated Job";

	// Product definitions
	public static final String PRODUCT_NUIX="Nuix";
	public static final String PRODUCT_AUTOMATE_WORKFLOW="Automate Workflow";
	public static final String PRODUCT_AUTOMATE_ENGINE="Automate Engine";
	public static final String PRODUCT_AUTOMATE_BASELINE="Automate Baseline";
	public static final String PRODUCT_AUTOMATE_UE="Automate UE";
	
	// File definitions.
	public static final String FILE_PREFIX="VersionedCaseStatistics_";

}
