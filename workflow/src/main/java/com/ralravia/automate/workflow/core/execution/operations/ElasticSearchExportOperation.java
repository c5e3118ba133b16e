/*
 * Declares the workflow operation that exports items to an Elasticsearch index, with form fields
 * for the item scope, the metadata profile, the index name and optional text export with a
 * character cap. The constructor sets defaults for every field. Its annotations register the
 * alias, execution mode, tags and licence module. Before an interactive or unattended run,
 * getPrerequisites checks that an ElasticSearchConfigureOperation appears in the workflow at or
 * before this operation and adds a localised message if it does not.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(alias = OperationAlias.ES_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
	@OperationTag(name="Platform",value={"NUIX_ENGINE","ELASTIC_SEARCH"}),@OperationTag(name="Category",value={"EXPORT","LOAD"})
})
@OperationLicenseModule(module=ModuleType.ELASTICSEARCH)
public class ElasticSearchExportOperation extends Operation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

	
	
	// Not required, so the form accepts it empty.
	@FormField(required=false)
    public String scope;
    
	@FormField(componentType=FieldComponentType.NUIX_PROFILE,allowedValuesDynamicType=DynamicValuesType.METADATA_PROFILES)
    public String metadataProfile;
	
	@FormField
    public String index;
    
    @FormField
    public boolean exportText;
    
    // Returns exportText as it stands, so it is true exactly when text export is on.
    public boolean getDisplayMaxTextSize() { return exportText; }
    // The form requires at least 100 and enables this field only when exportText is set.
    @FormField(min=100, enableOn=@OnField(name="exportText"), positionLabel=@PositionLabel(right="characters"))
    public int maxTextSize;
    
    public ElasticSearchExportOperation() {
    	scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
        metadataProfile = "Default";
        index = "docs_index";
        exportText = false;
        // The default cap of 1000000 characters only matters once exportText is turned on.
        maxTextSize = 1000000;
	}
    
    @Override
    public String getOperationName() {
		return iu.getString("ElasticSearchExportOperation.Property.Name");
	}
    
    @Override
    public OperationAlias getOperationAlias() {
		return OperationAlias.ES_EXPORT;
	}
	
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
    	List<String> prerequisites = super.getPrerequisites(activity);
    	
    	// Other activities get the base list back without the configure check.
    	if(activity == PrerequisitesActivity.RUN_INTERACTIVE
				 || activity == PrerequisitesActivity.RUN_UNATTENDED) {
    		try {
    			boolean detectedConfigureOperation = false;
    			
    			// Look for a configure operation placed up to and including this one
    			for(int i=0; i<executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
    				Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
    				
    				if(o instanceof ElasticSearchConfigureOperation) detectedConfigureOperation = true;
    				
    				if(o == this) break;
    			}
    			
    			if(!detectedConfigureOperation) {
    				prerequisites.add(iu.getString("ElasticSearchExportOperation.Prerequisites.Missing"));
    			}
    			
    			return prerequisites;
    		} 
    		catch(Exception e) {
    			LOGGER.error("Cannot check prerequisites.", e);
    			prerequisites.add(e.getLocalizedMessage());
    		}
    	}
    	return prerequisites;
    }
}
