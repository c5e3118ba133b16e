/*
 * Defines the form fields, defaults and validation for an operation that creates an analytics
 * index on a Relativity instance. The class-level annotations arrange the fields into rows, each
 * pairing a toggle or identifier type with its value. The advanced options are shown only for
 * conceptual indexes. getPrerequisites checks that the workflow order is correct and that the
 * required inputs are present, and it lists each problem as a localized message instead of
 * throwing.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each row places a toggle or identifier type next to the value it controls. The row names are
 * what the advancedOptionsGroup children refer to. useEmailRecipientsRow is not in that group, so
 * it stays visible for both index types.
 */
@FormFieldRows({
	@FormFieldRow(name="savedSearchIdentifierRow", children={"savedSearchIdentifierType", "savedSearchIdentifier"}),
	@FormFieldRow(name="analyticsServerIdentifierRow", children={"analyticsServerIdentifierType", "analyticsServerIdentifier"}),
	@FormFieldRow(name="useEmailRecipientsRow", children={"useEmailRecipients", "emailRecipientsFile"}),
	@FormFieldRow(name="useStopWordsRow", children={"useStopWords", "stopWordsFile"}),
	@FormFieldRow(name="dimensionsRow", children={"useDimensions", "dimensions"}),
	@FormFieldRow(name="contentFiltersRow", children={"useRepeatedContentFilters", "repeatedContentFiltersFile"}),
	@FormFieldRow(name="trainingSetIdentifierRow", children={"useTrainingSet", "trainingSavedSearchIdentifierType", "trainingSavedSearchIdentifier"})
})
@FormFieldGroup(name="advancedOptionsGroup",visibleOn=@OnField(name="indexType", value="CONCEPTUAL"),children={
	"useStopWordsRow",
	"continueIndexStepsToCompletion",
	"dimensionsRow",
	"enableEmailHeaderFilter",
	"optimizeTrainingSet",
	"removeDocumentsThatErroredDuringPopulation",
	"removeEnglishSignaturesAndFooters",
	"contentFiltersRow",
	"trainingSetIdentifierRow"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_CREATE_ANALYTICS_INDEX, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags(value = { @OperationTag(name = "Platform", value = "RELATIVITY"), 
		@OperationTag(name = "Category", value = {"SEARCH", "MANAGEMENT"}) })
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityCreateAnalyticsIndexOperation extends RelativityOperation
{

	@FormField
	public String name;
	
	// The default is CLASSIFICATION, so the advanced options group starts hidden. It appears only
	// when CONCEPTUAL is chosen.
	@FormField(allowedValues={"CONCEPTUAL","CLASSIFICATION"})
	public RelativityIndexType indexType;

	@FormField(allowedValues = {"ARTIFACT_ID","NAME","NAME_REGEX"})
	public RelativityIdentifierType savedSearchIdentifierType;
	@FormField
	public String savedSearchIdentifier;
	
	@FormField(allowedValues = {"ARTIFACT_ID","NAME","NAME_REGEX"})
	public RelativityIdentifierType analyticsServerIdentifierType;
	@FormField
	public String analyticsServerIdentifier;
	
	@FormField
	public int order;
	
	@FormField
	public boolean useEmailRecipients;
	@FormField(enableOn=@OnField(name="useEmailRecipients"))
	public String emailRecipientsFile;
	
	@FormField
	public boolean useStopWords;
	@FormField(enableOn=@OnField(name="useStopWords"))
	public String stopWordsFile;
	
	@FormField
	public boolean continueIndexStepsToCompletion;
	
	@FormField
	public boolean useDimensions;
	// Editable only while useDimensions is on. It defaults to 100 and is not validated in
	// getPrerequisites.
	@FormField(enableOn=@OnField(name="useDimensions"))
	public int dimensions;
	
	@FormField
	public boolean enableEmailHeaderFilter;
	
	@FormField
	public boolean optimizeTrainingSet;
	
	@FormField
	public boolean removeDocumentsThatErroredDuringPopulation;
	
	@FormField
	public boolean removeEnglishSignaturesAndFooters;
	
	@FormField
	public boolean useRepeatedContentFilters;
	
	@FormField(enableOn=@OnField(name="useRepeatedContentFilters"))
	public String repeatedContentFiltersFile;
	
	@FormField
	public boolean useTrainingSet;

	@FormField(enableOn=@OnField(name="useTrainingSet"),allowedValues = {"ARTIFACT_ID","NAME","NAME_REGEX"})
	public RelativityIdentifierType trainingSavedSearchIdentifierType;
	@FormField(enableOn=@OnField(name="useTrainingSet"))
	public String trainingSavedSearchIdentifier;

	// Each getter returns the flag that controls whether the matching field is displayed. The file
	// fields and the training saved-search fields are therefore shown only while their toggles are
	// set.
	public boolean getDisplayEmailRecipientsFile(){return useEmailRecipients;}
	public boolean getDisplayStopWordsFile(){return useStopWords;}
	public boolean getDisplayRepeatedContentFiltersFile(){return useRepeatedContentFilters;}
	
	public boolean getDisplayTrainingSavedSearchIdentifierType(){return useTrainingSet;}
	public boolean getDisplayTrainingSavedSearchIdentifier(){return useTrainingSet;}
	
    public RelativityCreateAnalyticsIndexOperation()
    {
        // The operation does not need a current case. Its string inputs start empty, which makes
        // getPrerequisites report the saved search and analytics server as missing until they are
        // filled in. All identifier types default to NAME.
        requiresCase = false;            //- whether the operation requires a current case

        name = "";

		savedSearchIdentifier = "";
		savedSearchIdentifierType = RelativityIdentifierType.NAME;

		analyticsServerIdentifier = "";
		analyticsServerIdentifierType = RelativityIdentifierType.NAME;

		order = 1;

		indexType = RelativityIndexType.CLASSIFICATION;

		useStopWords = false;
		stopWordsFile = "";
		
		continueIndexStepsToCompletion = false;
		
		useDimensions = false;
		dimensions = 100;
		
		useEmailRecipients = false;
		emailRecipientsFile = "";
		
		enableEmailHeaderFilter = false;
		
		optimizeTrainingSet = false;
		
		removeDocumentsThatErroredDuringPopulation = false;
		
		removeEnglishSignaturesAndFooters = false;
				
		useRepeatedContentFilters = false;
		repeatedContentFiltersFile = "";		

		useTrainingSet = false;
		trainingSavedSearchIdentifierType = RelativityIdentifierType.NAME;
		trainingSavedSearchIdentifier = "";
    }
	
	/**	
     * The name of this custom operation
     * @return The name of this custom operation
     */
    @Override
    public String getOperationName()
    {
        return iu.getString("RelativityCreateAnalyticsIndexOperation.Property.Name");
    }
    
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) 
    {
    	List<String> prerequisites = super.getPrerequisites(activity);
    	
    	boolean detectedConfigureRelativityConnectionOperation = false;
    	boolean detectedSetRelativityWorkspaceOperation = false;
    	
    	// Walks the workflow's operations in order and stops after reaching this one, so only
    	// operations at or before it count. For example, in the order [SetWorkspace,
    	// CreateAnalyticsIndex, ConfigureRelativityConnection] the connection operation is not
    	// seen and its prerequisite message is added.
    	for (int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size();i++)
    	{
    		Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
    		
			if(o instanceof ConfigureRelativityConnectionOperation)
				detectedConfigureRelativityConnectionOperation = true;
			
			if(o instanceof RelativitySetWorkspaceOperation)
				detectedSetRelativityWorkspaceOperation = true;
			
			if(o == this)
				break;
    	}
    	
    	if(!detectedConfigureRelativityConnectionOperation)
    		prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
    	
    	if(!detectedSetRelativityWorkspaceOperation)
    		prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
    	
		// A null value, an empty string and a whitespace-only string all count as missing, because
		// of the trim before the comparison.
		if(savedSearchIdentifier == null || savedSearchIdentifier.trim().equals(""))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingSavedSearchIdentifier"));
		
		if(analyticsServerIdentifier == null || analyticsServerIdentifier.trim().equals(""))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingAnalyticsServerIdentifier"));
		
		// File and training saved-search values are required only while their toggles are on. With
		// a toggle off, a blank value produces no message.
		if(useStopWords && (stopWordsFile == null || stopWordsFile.trim().equals("")))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingStopWordsFile"));
		
		if(useEmailRecipients && (emailRecipientsFile == null || emailRecipientsFile.trim().equals("")))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingEmailRecipientsFile"));

		if(useRepeatedContentFilters && (repeatedContentFiltersFile == null || repeatedContentFiltersFile.trim().equals("")))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingRepeatedContentFiltersFile"));

		if(useTrainingSet && (trainingSavedSearchIdentifier == null || trainingSavedSearchIdentifier.trim().equals("")))
			prerequisites.add(iu.getString("RelativityCreateAnalyticsIndexOperation.Prerequisites.MissingTrainingSavedSearchIdentifier"));
    	
        return prerequisites;
    }
    
    @Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation declares no required features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
