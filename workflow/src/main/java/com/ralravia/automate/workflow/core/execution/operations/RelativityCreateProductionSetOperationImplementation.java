/*
 * Creates a production set in the Relativity workspace whose id the {relativity_workspace_id}
 * parameter resolves to, either by copying a template production set's JSON or by building details
 * and numbering from this operation's options, and then adds one data source per configured entry.
 * startTriggered does all the work on a background thread and returns at once. That thread writes
 * stageName and percentageComplete, which getPercentageComplete and getPrintablePercentageComplete
 * read to report progress. Any Throwable stops the whole run and sets exception and the ERROR
 * state. A data source whose saved search, placeholder or markup set cannot be resolved, or whose
 * creation throws IOException, only adds a warning and is skipped.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSourceImagePlaceholderType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSourceType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.CreateProductionSetRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetAttachmentRelationalField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetNumbering;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RelativityCreateProductionSetOperationImplementation extends RelativityCreateProductionSetOperation
{
	/**
	 * The logger is keyed to the parent operation class, so entries from this implementation
	 * appear under the parent's name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateProductionSetOperation.class);

	/**
	 * Progress state shared between the worker thread (writer) and the progress getters (readers);
	 * transient keeps it out of serialized operation data.
	 */
	private transient double percentageComplete;
	private transient String stageName;

	@Override
	protected void startTriggered() throws Exception
	{
		// The outcome is reported either by trackFinished at the end of the body or by the
		// exception and executionState fields set in the catch block.
		startTriggerThread = new Thread(() ->
		{
			try
			{
				initializeRelativityClient(false);

				assertRelativityInstanceLicensed();
				// The evaluated values overwrite the fields themselves, so everything below,
				// including log messages, sees the resolved text.
				name = executionContext.evalParameters(name, this);
				templateProductionSetIdentifier = executionContext.evalParameters(templateProductionSetIdentifier, this);
				productionTemplateWorkspaceIdentifier = executionContext.evalParameters(productionTemplateWorkspaceIdentifier, this);
				numberingPrefix = executionContext.evalParameters(numberingPrefix, this);
				numberingSuffix = executionContext.evalParameters(numberingSuffix, this);

				// If the parameter does not resolve to a number, parseLong throws
				// NumberFormatException, which the outer catch turns into the ERROR state.
				Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				CreateProductionSetRequest request = new CreateProductionSetRequest();

				// Only one of request and copyProductionSetRequest is filled, depending on the
				// branch taken; createdProductionSetArtifactId is set in both branches before the
				// data source loop uses it.
				JsonObject copyProductionSetRequest = null;
				Long createdProductionSetArtifactId = null;

				addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.Name", name));
				if (createProductionFromCopy)
				{
					stageName = iu.getString("RelativityCreateProductionSetOperation.Stage.GettingTemplateProductionSet");
					percentageComplete = 0.35;

					addExecutionLog(iu.getString("RelativityCreateProductionSetOperation.Info.CreateFromCopy"));

					// By default the template is looked up in the target workspace. Only
					// SPECIFIC_WORKSPACE switches the lookup to another workspace resolved by
					// identifier.
					Long queryWorkspaceArtifactId = workspaceArtifactId;
					Long productionSetArtifactId = -1L;
					if (workspaceLocation == WorkspaceIdentifierType.SPECIFIC_WORKSPACE)
					{
						addExecutionLog(iu.getString("RelativityCreateProductionSetOperation.Info.ExistsInDifferentWorkspace"));
						List<EligibleObject> eligibleWorkspaces = relativityRestClient
								.queryEligibleWorkspaces(productionWorkspaceIdentifierType, productionTemplateWorkspaceIdentifier);

						EligibleObject eligibleWorkspace = RelativityUtils.getInstance()
								.filterAllEligibleObject(productionTemplateWorkspaceIdentifier, productionWorkspaceIdentifierType, eligibleWorkspaces, RelativityFieldType.WORKSPACE);

						// An unresolved template workspace or template set aborts the whole
						// operation, unlike the data source lookups below, which only warn.
						if(eligibleWorkspace == null)
						{
							throw new Exception(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.MissingWorkspace", String.valueOf(productionTemplateWorkspaceIdentifier)));
						}
						else
						{
							queryWorkspaceArtifactId = eligibleWorkspace.getArtifactId();
							addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.WorkspaceIdentifier",  eligibleWorkspace.getName(), String.valueOf(eligibleWorkspace.getArtifactId())));
						}
					}

					List<EligibleObject> eligibleProductionSets = relativityRestClient
							.queryProductionSets(queryWorkspaceArtifactId, templateProductionSetIdentifierType, templateProductionSetIdentifier);

					EligibleObject eligibleProductionSet = RelativityUtils.getInstance()
							.filterAllEligibleObject(templateProductionSetIdentifier, templateProductionSetIdentifierType, eligibleProductionSets, RelativityFieldType.PRODUCTION_SET);

					if(eligibleProductionSet == null)
					{
						throw new Exception(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.MissingTemplate", String.valueOf(templateProductionSetIdentifier)));
					}
					else
					{
						productionSetArtifactId = eligibleProductionSet.getArtifactId();
						addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.TemplateIdentifier",  eligibleProductionSet.getName(), String.valueOf(eligibleProductionSet.getArtifactId())));
					}

					copyProductionSetRequest = relativityRestClient.readProductionSetJson(queryWorkspaceArtifactId, productionSetArtifactId);

					stageName = iu.getString("RelativityCreateProductionSetOperation.Stage.CreatingProductionSet");
					percentageComplete = 0.5;

					// The template's ProductionID, ProductionMetadata and Details.DateProduced are
					// dropped, its Name is replaced and its DataSources are emptied. Data sources
					// are then added one by one in the loop below. This expects the template JSON
					// to contain a Details object, otherwise the call fails and the run errors.
					copyProductionSetRequest.remove("ProductionID");
					copyProductionSetRequest.remove("ProductionMetadata");
					copyProductionSetRequest.addProperty("Name", name);
					copyProductionSetRequest.getAsJsonObject("Details").remove("DateProduced");
					copyProductionSetRequest.add("DataSources", new JsonArray());

					// The copied definition is sent wrapped under a "production" key.
					JsonObject productionRequest = new JsonObject();
					productionRequest.add("production",copyProductionSetRequest);

					// The copy is always created in the target workspace, even when the template
					// was read from another one.
					createdProductionSetArtifactId = relativityRestClient.createProductionSetJsonObject(workspaceArtifactId, productionRequest);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.CreatedProductionSet", name, String.valueOf(createdProductionSetArtifactId)));
				}
				else
				{
					stageName = iu.getString("RelativityCreateProductionSetOperation.Stage.CreatingProductionSet");
					// The build branch jumps straight to 0.75, while the copy branch reports 0.35
					// and then 0.5. Both reach 0.75 at the data source stage.
					percentageComplete = 0.75;

					// Build Details object
					ProductionSetDetails details = new ProductionSetDetails();

					details.setBrandingFont(brandingFont);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.BrandingFont", brandingFont));

					details.setBrandingFontSize(brandingFontSize);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.BrandingFontSize", brandingFontSize));

					details.setScaleBrandingFont(scaleBrandingFont);
					addExecutionLog(iu.getString("RelativityCreateProductionSetOperation.Info.ScaleBrandingFont"));

					details.setWrapBrandingText(wrapBrandingFont);
					addExecutionLog(iu.getString("RelativityCreateProductionSetOperation.Info.WrapBrandingFont"));

					ProductionSetNumbering numbering = new ProductionSetNumbering();

					// An empty attachment relational field object is always attached to the
					// numbering.
					numbering.setAttachmentRelationalField(new ProductionSetAttachmentRelationalField());

					// The Relativity request carries the enum's Relativity identifier, while the
					// log shows its toString form.
					numbering.setNumberingType(numberingType.getRelativityIdentifier());
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.NumberingType", numberingType.toString()));

					numbering.setBatesPrefix(numberingPrefix);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.NumberingPrefix", numberingPrefix));

					numbering.setBatesSuffix(numberingSuffix);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.NumberingSuffix", numberingSuffix));

					numbering.setBatesStartNumber(numberingStartNumber);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.NumberingStartNumber", String.valueOf(numberingStartNumber)));

					numbering.setNumberOfDigitsForDocumentNumbering(numberingDigits);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.NumberingDigits", String.valueOf(numberingDigits)));

					request.setName(name);
					request.setDetails(details);
					request.setNumbering(numbering);

					createdProductionSetArtifactId = relativityRestClient.createProductionSet(workspaceArtifactId,request);
					addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.CreatedProductionSet", name, String.valueOf(createdProductionSetArtifactId)));
				}

				stageName = iu.getString("RelativityCreateProductionSetOperation.Stage.PreparingProductionDataSources");
				percentageComplete = 0.75;

				// Holds the ids of data sources created successfully. Only its size is used, for
				// the final count log.
				List<Long> requestDataSources = new ArrayList<Long>();
				for (ProductionDataSource pds : productionDataSources)
				{
					// This local name shadows the operation's name field. The data source gets the
					// evaluated name, while warnings below show the raw pds.getName().
					String name = executionContext.evalParameters(pds.getName(), this);
					String savedSearchIdentifier = executionContext.evalParameters(pds.getSavedSearchIdentifier(), this);
					String placeHolderIdentifier = executionContext.evalParameters(pds.getPlaceholderIdentifier(), this);
					String markupSetIdentifier = executionContext.evalParameters(pds.getMarkupSetIdentifier(), this);

					// Each id stays 0 when its lookup is skipped below, and is passed to the data
					// source as 0.
					long savedSearchArtifactId = 0;
					long placeholderArtifactId = 0;
					long markupSetArtifactId = 0;

					List<EligibleObject> eligibleSavedSearches = relativityRestClient
							.querySavedSearches(workspaceArtifactId, pds.getSavedSearchIdentifierType(), savedSearchIdentifier);

					EligibleObject eligibleSavedSearch = RelativityUtils.getInstance()
							.filterAllEligibleObject(savedSearchIdentifier, pds.getSavedSearchIdentifierType(), eligibleSavedSearches, RelativityFieldType.SAVED_SEARCH);

					// A missing saved search skips only this data source and continues with the
					// next one.
					if(eligibleSavedSearch == null)
					{
						addWarning(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.UnableToAddDatasource", pds.getName(),iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.MissingSavedSearch", String.valueOf(savedSearchIdentifier))));
						continue;
					}
					else
					{
						savedSearchArtifactId = eligibleSavedSearch.getArtifactId();
					}

					// Placeholder and markup set lookups apply only to IMAGES and
					// IMAGES_AND_NATIVES data sources.
					boolean usesAdditionalFields = pds.getProductionType() == ProductionDataSourceType.IMAGES || pds.getProductionType() == ProductionDataSourceType.IMAGES_AND_NATIVES;

					// The placeholder is resolved unless the setting is NEVER, and the markup set
					// unless it is ALWAYS. So NEVER resolves only the markup set, ALWAYS only the
					// placeholder, and any other value both.
					if(usesAdditionalFields && pds.getUseImagePlaceholder() != ProductionDataSourceImagePlaceholderType.NEVER)
					{
						List<EligibleObject> eligiblePlaceholders = relativityRestClient
								.queryProductionPlaceholders(workspaceArtifactId, pds.getPlaceholderIdentifierType(), placeHolderIdentifier);

						EligibleObject eligiblePlaceholder = RelativityUtils.getInstance()
								.filterAllEligibleObject(placeHolderIdentifier, pds.getPlaceholderIdentifierType(), eligiblePlaceholders, RelativityFieldType.PLACEHOLDER);

						if(eligiblePlaceholder == null)
						{
							addWarning(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.UnableToAddDatasource", pds.getName(),iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.MissingPlaceholder", String.valueOf(placeHolderIdentifier))));
							continue;
						}
						else
						{
							placeholderArtifactId = eligiblePlaceholder.getArtifactId();
						}
					}
					
					if(usesAdditionalFields && pds.getUseImagePlaceholder() != ProductionDataSourceImagePlaceholderType.ALWAYS)
					{
						List<EligibleObject> eligibleMarkupSets = relativityRestClient
								.queryMarkupSets(workspaceArtifactId, pds.getMarkupSetIdentifierType(), markupSetIdentifier);

						EligibleObject eligibleMarkupSet = RelativityUtils.getInstance()
								.filterAllEligibleObject(markupSetIdentifier, pds.getMarkupSetIdentifierType(), eligibleMarkupSets, RelativityFieldType.MARKUP_SET);

						if(eligibleMarkupSet == null)
						{
							addWarning(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.UnableToAddDatasource", pds.getName(),iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.MissingMarkup", String.valueOf(markupSetIdentifier))));
							continue;
						}
						else
						{
							markupSetArtifactId = eligibleMarkupSet.getArtifactId();
						}	
					}

					// Only IOException from creating a single data source is downgraded to a
					// warning. Any other exception reaches the outer catch and fails the whole
					// operation.
					try
					{
						ProductionSetDataSource ds =
								new ProductionSetDataSource(name, pds.getProductionType(), pds.getUseImagePlaceholder(),
										savedSearchArtifactId, placeholderArtifactId, markupSetArtifactId, pds.isBurnRedactions());

						Long productionDataSourceArtifactId = relativityRestClient
								.createProductionDataSource(workspaceArtifactId, createdProductionSetArtifactId, ds);

						requestDataSources.add(productionDataSourceArtifactId);
						addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.CreatedProductionDataSource", name, String.valueOf(productionDataSourceArtifactId)));
					}
					catch (IOException e)
					{
						LOGGER.error("Unable to create production data source", e);
						addWarning(iu.getFormattedString("RelativityCreateProductionSetOperation.Exception.UnableToAddDatasource", pds.getName(), e.getMessage()));
					}
				}

				addExecutionLog(iu.getFormattedString("RelativityCreateProductionSetOperation.Info.DatasourceCount", requestDataSources.size()));
				// Progress is held at 0.99 rather than 1.0 when trackFinished is called.
				percentageComplete = 0.99;
				trackFinished();
			}
			catch (Throwable e)
			{
				// Catching Throwable also captures Errors raised on the worker thread, so the
				// operation records a failure instead of the thread dying silently.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread name carries the operation name so the thread can be identified.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		// Returns the raw fraction set by the worker thread, for example 0.75 while preparing data
		// sources.
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		// Builds text such as "75.00% / <stage>" from a normalized fraction of 0.75. If the
		// normalized value is NaN, only " / <stage>" remains.
		String result = "";

		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		// The stage is appended only when stageName is non-null and non-empty, so before the
		// worker sets it only the percentage is shown.
		if(!(stageName == null || stageName.length() <= 0))
		{
			result = result + " / " + stageName;
		}

		return result;
	}
}
