/*
 * Holds a workflow, meaning its metadata and an ordered list of Operation objects, and converts it
 * to and from text. fromXml tries two encrypted forms and then plain XML, lets each operation
 * normalize itself and fills in defaults. saveToFile protects sensitive parameters, writes XML or
 * an encrypted form, and then unprotects them again. normalize rewrites operations from older
 * workflows in place: it inserts, removes and reconfigures entries of the shared operations list
 * while tracking a running offset between original and current positions, and it writes an HTML
 * log, a plain-text log and a notes operation. The remaining methods read the operation list to
 * compute progress, execution mode, job parameters and required profiles, or to scrub sensitive
 * and unused data, and setSaved and getWorkflowModifiedSinceLastSave share the workflow-level and
 * per-operation modified flags.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.security.LegacyIdEncryptor;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.ParameterValueMatchBy;
import com.ralravia.automate.utils.workflow.ScriptLanguage;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.utils.workflow.WorkflowFileFormat;
import com.ralravia.automate.workflow.core.execution.operations.AddEvidenceOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddToProductionSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.CloseNuixOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigurationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureDiscoverConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNuixOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.DetectAndAssignCustodiansOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExportItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.ralravia.automate.workflow.core.execution.operations.GraphConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.LegalExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.ListRelativityDocumentsOperation;
import com.ralravia.automate.workflow.core.execution.operations.LogOperation;
import com.ralravia.automate.workflow.core.execution.operations.MatchItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.MetadataExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.MetadataToSqlOperation;
import com.ralravia.automate.workflow.core.execution.operations.NotifyOperation;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.RelativityMetadataOverlayOperation;
import com.ralravia.automate.workflow.core.execution.operations.RelativitySetWorkspaceOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseDiscoverCaseOperation;
import com.ralravia.automate.workflow.core.execution.options.addevidence.SourceScope;
import com.ralravia.automate.workflow.core.execution.options.configuration.NuixSettingsType;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.ralravia.automate.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.ralravia.automate.workflow.core.execution.options.matchitems.MatchScope;
import com.ralravia.automate.workflow.core.execution.options.script.ScriptType;
import com.ralravia.automate.workflow.core.utils.general.ScriptUtils;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Root class to all workflows.
 *
 */
public class Workflow implements Serializable
{
	/** Wrapped logger for creating log file. */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Workflow.class);
	
	/** Localized strings. */
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/** The opaque key. */
	private static final String OPAQUE_KEY = "<OPAQUE_KEY_PLACEHOLDER>";
	
	/** Name of this workflow. */
	private String name;

	/** Last modified epoch. */
	private Long lastModifiedEpoch;

	/** Name of the producer. */
	private String producerName;
		
	/** The version of the producer. */
	private String producerVersion;
	
	/** Description of this workflow. */
	private String description;

	/** Usage notes for this workflow. */
	private String usage;

	/** Icon of this workflow. */
	private String icon;

	/** A workflow may contain a list of zero or more prerequisites. */
	private List<String> prerequisites;

	/** Operations in this workflow. */
	private List<Operation> operations;
	
	/** The explicit execution mode, defaults to ExecutionMode.AUTODETECT. */
	private ExecutionMode explicitExecutionMode;
	
	/** Whether the workflow was modified since it was last saved; not serialized. */
	private transient boolean workflowModifiedSinceLastSave = true;
	
	/**
	 * Create a new blank workflow.
	 */
	public Workflow()
	{
		// Fields are assigned directly here, while the named constructor goes through the setters;
		// both start with empty mutable lists and AUTODETECT, so later code can add operations and
		// read the mode without null checks.
		this.operations = new ArrayList<>();
		this.prerequisites = new ArrayList<>();
		this.explicitExecutionMode = ExecutionMode.AUTODETECT;
	}

	/**
	 * Create a new workflow with the given name.
	 * @param name	The name.
	 */
	public Workflow(String name) {
		// Same starting state as the no-argument constructor, plus the name.
		this.setName(name);
		this.setOperations(new ArrayList<>());
		this.setPrerequisites(new ArrayList<>());
		this.setExplicitExecutionMode(ExecutionMode.AUTODETECT);
	}

	/**
	 * Reads an XML encoded workflow into a {@link Workflow} object.
	 *
	 * @param xml		The XML encoded workflow to deserialize.
	 * @return	The deserialized workflow.
	 * @throws IOException if an IO error occurs
	 */
	public static Workflow fromXml( String xml ) throws IOException {
		// The current UTC time is passed as the fallback timestamp, which fromXml applies only if
		// the decoded workflow carries no lastModifiedEpoch.
		return fromXml(xml, DateTime.now(DateTimeZone.UTC).getMillis());
	}

	/**
	 * Reads an XML encoded workflow from file into a {@link Workflow} object.
	 *
	 * @param filename		The file to deserialize.
	 * @return	The deserialized workflow.
	 * @throws IOException if an IO error occurs
	 */
	public static Workflow fromFile(String filename) throws IOException {
		// The fallback timestamp is the file's modification time rather than now, and the content
		// is read with encoding autodetection before parsing.
		String xml = FileUtils.readFileWithAutodetectEncoding(new File( filename ));
		return fromXml(xml, new File(filename).lastModified());
	}

	/**
	 * Reads an XML encoded, possibly encrypted, workflow into a {@link Workflow} object.
	 *
	 * @param xml		The XML encoded workflow to deserialize.
	 * @param lastModified		The Last modified timestamp.
	 * @return	The deserialized workflow.
	 * @throws IOException if an IO error occurs
	 */
	public static Workflow fromXml( String xml, long lastModified ) throws IOException {
		// workflow stays null until a decoding attempt succeeds, and each later attempt runs only
		// while it is still null. The order is therefore IdEncryptor, then LegacyIdEncryptor, then
		// unencrypted XML.
		Workflow workflow = null;
		try {
			// Both encrypted attempts use OPAQUE_KEY, the same key saveToFile uses for the OPAQUE
			// format, so a file saved as OPAQUE is read back by this first attempt. Any exception
			// from decrypting or deserializing is swallowed and only logged at debug level.
			Encryptor encryptor = new IdEncryptor( OPAQUE_KEY );
			String decryptedWorkflow = encryptor.decrypt( xml );
			workflow = (Workflow) SerializerFactory.getSerializer().deserialize( decryptedWorkflow );
		} catch (final Exception e) {
			if( LOGGER.isDebugEnabled() ) LOGGER.debug( "Cannot deserialize workflow as Opaque" );
		}
		if(workflow == null) {
			try {
				// Second attempt for content the current encryptor cannot read, using the same
				// key.
				Encryptor encryptor = new LegacyIdEncryptor( OPAQUE_KEY );
				String decryptedWorkflow = encryptor.decrypt( xml );
				workflow = (Workflow) SerializerFactory.getSerializer().deserialize( decryptedWorkflow );
			} catch (final Exception e) {
				if(LOGGER.isDebugEnabled())LOGGER.debug("Cannot deserialize workflow as Legacy Opaque");
			}
		}
		if(workflow == null) {
			try {
				// The last attempt treats the input as plain serialized XML, as written by
				// saveToFile with the XML format.
				workflow = (Workflow) SerializerFactory.getSerializer().deserialize(xml);
			} catch (final Exception e) {
				WorkflowStub workflowStub;
				try {
					// The stub parse only serves to find out which producer wrote the content. If
					// it succeeds, the caller gets an IOException carrying the producer name and
					// version; if it fails, the original deserialization exception is rethrown
					// instead.
					workflowStub = WorkflowStub.fromXml(xml);
				} catch (final Exception ex) {
					throw e; // We were not able to create a WorkflowStub, obtain an exception with the full details.
				}
				LOGGER.error("Cannot open workflow", e);
				throw new IOException(iu.getFormattedString("WorkflowDesigner.Dialog.WorkflowNotCompatibleWithThisVersion",
						new Object[] { workflowStub.getProducerName(), workflowStub.getProducerVersion()}));
			}
		}

		// Each operation normalizes itself after loading, before the workflow-level defaults below
		// are applied.
		for( Operation o : workflow.getOperations()) {
			o.normalize();
		}

		// A timestamp stored in the workflow wins; the passed value is only a fallback for content
		// that has none.
		if(workflow.getLastModifiedEpoch() == null) {
			workflow.setLastModifiedEpoch(lastModified);
		}
		
		// Ensures a loaded workflow never has a null explicit mode.
		if(workflow.getExplicitExecutionMode() == null) {
			workflow.setExplicitExecutionMode(ExecutionMode.AUTODETECT);
		}
		
		return workflow;
	}

	/**
	 * Indicates whether the workflow or any of its operations were modified since the last save.
	 * If so, the last modified time is updated to now.
	 *
	 * @return <code>true</code> if the workflow has been modified.
	 */
	public boolean getWorkflowModifiedSinceLastSave() {
		// Calling this is not a pure read: whenever it reports true it also stamps
		// lastModifiedEpoch with the current UTC time, so repeated calls while modified keep
		// moving the timestamp forward. The workflow-level flag is checked first, then each
		// operation's own flag.
		if(workflowModifiedSinceLastSave == true) {
			setLastModifiedEpoch( DateTime.now(DateTimeZone.UTC).getMillis() );
			return true;
		}
		
		// Indicate if any operation indicates they have been modified
		for ( Operation o : getOperations()) {
			if(o.modifiedSinceWorkflowSaved) {
				setLastModifiedEpoch( DateTime.now(DateTimeZone.UTC).getMillis() );
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets only the workflow-level flag; operations track their own changes through
	 * modifiedSinceWorkflowSaved.
	 */
	public void setModified() {
		workflowModifiedSinceLastSave = true;
	}

	public void setSaved()
	{
		// Clears the workflow flag and every operation's flag, so getWorkflowModifiedSinceLastSave
		// returns false until something is marked again.
		workflowModifiedSinceLastSave = false;
		for(Operation o : getOperations()) {
			o.modifiedSinceWorkflowSaved = false;
		}
	}

	/**
	 * Package-private; returns true at the first operation that logged a warning, and false for an
	 * empty list.
	 */
	boolean hasWarnings() {
		// For each operation
		for( Operation operation : getOperations() ) {
			// If a warning has been logged
			if( operation.getEncounteredWarnings() ) {
				// Report true
				return true;
			}
		}
		// Report a lack of warnings if and when reached.
		return false;
	}

	public boolean hasSoftErrors()
	{
		// Same early-return scan as hasWarnings, over soft errors instead of warnings.
		for (Operation operation : getOperations()) {
			if (operation.getEncounteredSoftError()) return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Produces a header line with the name, followed by one line per operation in list order.
		StringBuilder representation = new StringBuilder("Workflow:\t" + getName() + "\n");
		for (Operation operation : getOperations()) {
			representation.append(operation.toString()).append("\n");

		}
		return representation.toString();
	}
	
	/**
	 * This method saves the workflow into a file named the given name.
	 * @param filename The file name to write.
	 * @param workflowFileFormat The format to use.
	 * @throws IOException If something goes wrong.
	 */
	public void saveToFile(String filename, WorkflowFileFormat workflowFileFormat) throws IOException {
		// The timestamp is set before serializing, so the written output carries the save time.
		LOGGER.info("Saving workflow to " + filename);
		setLastModifiedEpoch( DateTime.now(DateTimeZone.UTC).getMillis() );

		// Sensitive parameters are protected before either format is serialized, so both formats
		// are written from the protected form. The loop after the switch calls the matching
		// unprotect method on the same operations.
		for( Operation o : this.getOperations()) {
			if(o instanceof ConfigureParametersOperationImplementation) {
				ConfigureParametersOperationImplementation p = (ConfigureParametersOperationImplementation) o;
				p.protectSensitiveParameters();
			}
		}
		
		switch (workflowFileFormat) {
			case XML:
				// XML hands the workflow and target file straight to the serializer.
				SerializerFactory.getSerializer().serialize(toWorkflow(), new File( filename ));
				break;
			case OPAQUE:
				// OPAQUE first serializes to an XML string and then encrypts it with IdEncryptor
				// and OPAQUE_KEY, which is the first form fromXml tries when loading.
				String serializedWorkflow = toXml();
				Encryptor encryptor = new IdEncryptor( OPAQUE_KEY );
				String encryptedWorkflow = encryptor.encrypt( serializedWorkflow );
				FileUtils.writeToFile(encryptedWorkflow, Paths.get(filename));
				break;
			default :
				// Any other WorkflowFileFormat constant ends in NotImplementedException.
				throw new NotImplementedException("Workspace file format "+workflowFileFormat+" not supported");
		}
		
		// Unprotect sensitive parameters again
		for( Operation o : this.getOperations()) {
			// Calls unProtectSensitiveParameters on each
			// ConfigureParametersOperationImplementation that was protected before serializing.
			if(o instanceof ConfigureParametersOperationImplementation) {
				ConfigureParametersOperationImplementation p = (ConfigureParametersOperationImplementation) o;
				p.unProtectSensitiveParameters();
			}
		}
	}
	
	/**
	 * This method saves the workflow into a file named the given name. By default, the XML format will
	 * be used.
	 *
	 * @param filename The file name to write.
	 * @throws IOException If something goes wrong.
	 */
	public void saveToFile(String filename) throws IOException {
		// Delegates with WorkflowFileFormat.XML.
		this.saveToFile(filename, WorkflowFileFormat.XML);
	}

	/**
	 * Saves an HTML report of this workflow into the given file.
	 * @param filename The file name to write.
	 * @throws IOException If something goes wrong.
	 */
	public void saveReportToFile(String filename) throws IOException {
		LOGGER.info("Saving workflow report to " + filename);
		// The report is rendered from an ImmutableWorkflow built over this workflow, with the
		// current UTC time passed to the renderer.
		FileUtils.writeToFile( WorkflowRenderer.getWorkflowHtmlReport(
				new ImmutableWorkflow(this),
				DateTime.now(DateTimeZone.UTC).getMillis(),
				false ), Paths.get(filename)
		);
	}

	public Workflow toWorkflow() {
		// toXml and the XML branch of saveToFile serialize whatever this returns, which here is
		// the instance itself.
		return this;
	}

	public String toXml() throws IOException {
		// Returns the serializer's string form; the OPAQUE branch of saveToFile encrypts this
		// string.
		return SerializerFactory.getSerializer().serialize(toWorkflow());
	}

	/**
	 * Used to show percentage complete of workflow operations.
	 *
	 * @param enablePercentageComplete <code>true</code> if the 'Progress Weight' values of operations should be used.
	 * @return	The percent complete.
	 */
	public double getPercentageComplete(boolean enablePercentageComplete) {
		// The result is a weighted percentage. With progress weights enabled, take weights 2, 1
		// and 1, where the first is FINISHED, the second is RUNNING with a normalized completion
		// of 0.5 and the third has not started: the total is 4, completed is 2 + 0.5 = 2.5, and
		// the result is 62.5. With weights disabled each operation counts as 1, giving (1 + 0.5) /
		// 3 = 50.
		double percentageComplete = 0.0;
		
		// A null operation list yields 0.0 without computing any weights.
		if (getOperations() != null) {
			double totalWeight = 0.0;
			double completedWeight = 0.0;
			
			for( Operation operation : getOperations() )
			{
				// The default weight of 1 makes every operation count equally unless the caller
				// asks for the configured progressWeight.
				double operationProgressWeight = 1.0;
				if (enablePercentageComplete) operationProgressWeight = operation.progressWeight;
				
				// Only enabled operations add to the denominator.
				if(operation.disabled == false) totalWeight += operationProgressWeight;

				// A finished operation contributes its full weight.
				if(operation.executionState == ExecutionState.FINISHED) completedWeight += operationProgressWeight;

				// Operations that have started but not finished, including paused, stopped and
				// errored ones, contribute their weight scaled by their own normalized completion.
				if(operation.executionState == ExecutionState.RUNNING
						|| operation.executionState == ExecutionState.PAUSING
						|| operation.executionState == ExecutionState.PAUSED
						|| operation.executionState == ExecutionState.STOPPING
						|| operation.executionState == ExecutionState.STOPPED
						|| operation.executionState == ExecutionState.ERROR
				) {
					completedWeight += (operationProgressWeight * operation.getNormalizedPercentageComplete());
				}
			}

			// The ratio is multiplied by 100 so callers get a percentage rather than a fraction.
			percentageComplete = 100.0 * completedWeight / totalWeight;
		}

		return percentageComplete;

	}

	/**
	 * Returns the execution mode of the workflow.  If an explicit execution mode is set, return that.  Otherwise
	 * work out the execution mode by looking at all the features required by the enabled operations.
	 *
	 * @return The execution mode.
	 */
	public ExecutionMode getExecutionMode() {

		// Any explicit mode other than AUTODETECT is returned unchanged; a null mode falls through
		// to detection like AUTODETECT.
		if(getExplicitExecutionMode() != null && getExplicitExecutionMode() != ExecutionMode.AUTODETECT) {
			return getExplicitExecutionMode();
		}

		//Work out all the required features from the operations enabled within the workflow
		Set<Feature> features = new HashSet<>();
		// Features are pooled only from enabled operations, so disabling an operation can change
		// the detected mode.
		if(operations != null) {
			for( Operation operation : operations )
			{
				if(operation.disabled == false) {
					Set<Feature> operationFeatures = operation.getRequiredFeatures();
					features.addAll(operationFeatures);
				}
			}
		}

		//Determine the execution mode
		ExecutionMode executionMode;
		// NUIX_WORKSTATION takes precedence and yields WORKFLOW_NUIX even if NUIX is also present.
		// NUIX alone yields AUTOMATE_NUIX. Neither feature, including the case of an empty
		// workflow, yields AUTOMATE_NATIVE.
		if( features.contains( Feature.NUIX_WORKSTATION )) {
			executionMode = ExecutionMode.WORKFLOW_NUIX;
		} else if( features.contains( Feature.NUIX )) {
			executionMode = ExecutionMode.AUTOMATE_NUIX;
		} else {
			executionMode = ExecutionMode.AUTOMATE_NATIVE;
		}

		return executionMode;
	}

	/**
	 * Inserts an empty Configure Parameters operation at index 1 and logs it as item #2. It lands
	 * directly after the notes operation, which both callers insert at index 0 beforehand. Both
	 * parameter lists start empty so later migrations can append user parameters to them.
	 */
	private ConfigureParametersOperation insertConfigurationOperation(StringBuilder htmlLog, List<String> plainTextLog) {
		ConfigureParametersOperation configureParametersOperation = new ConfigureParametersOperation();
		configureParametersOperation.staticParameters = new ArrayList<StaticParameter>();
		configureParametersOperation.userParameters = new ArrayList<StaticParameter>();
		getOperations().add(1, configureParametersOperation);
		htmlLog.append("<div><b>#2 " + configureParametersOperation.getOperationName() + "</b>: ");
		htmlLog.append("<li>" + iu.getString("WorkflowNormalization.AddedOperation") + "</li>");
		htmlLog.append("</div></br></br>");
		plainTextLog.add(" #2 " + configureParametersOperation.getOperationName() + ": " + iu.getString("WorkflowNormalization.AddedOperation"));
		return configureParametersOperation;
	}

	/**
	 * Inserts the notes operation at index 0 and logs it as item #1; normalize fills its
	 * logRecords at the end. Callers insert it at most once, guarded by their logOperation
	 * variable, and add one to their inserted count.
	 */
	private LogOperation insertNormalizationLogOperation(StringBuilder htmlLog, List<String> plainTextLog) {
		LogOperation logOperation = new LogOperation();
		logOperation.notes = iu.getString("WorkflowNormalization.ScriptOperationLog");
		getOperations().add(0, logOperation);
		htmlLog.append("<div><b>#1 " + logOperation.getOperationName() + "</b>: ");
		htmlLog.append("<li>" + iu.getString("WorkflowNormalization.NotesInsert") + "</li>");
		htmlLog.append("</div></br></br>");
		plainTextLog.add(" #1 " + logOperation.getOperationName() + ": " + iu.getString("WorkflowNormalization.NotesInsert"));
		return logOperation;
	}

	/**
	 * Builds a Python script operation whose code adds a warning about goToOperation(n), inserts
	 * it at index 2 and logs it as item #3.
	 */
	private ScriptOperation getWarningScriptOperation(StringBuilder htmlLog, List<String> plainTextLog, int index) {
		ScriptOperation scriptOperation = new ScriptOperation();
		scriptOperation.notes = iu.getFormattedString("WorkflowNormalization.ScriptWarning",
			"workflowExecution.goToOperation(n)");
		scriptOperation.useScriptFile = false;
		scriptOperation.scriptType = ScriptType.PYTHON;
		scriptOperation.scriptCode = "workflowExecution.addWarning(\""
			+ iu.getFormattedString("WorkflowNormalization.ScriptWarning", "workflowExecution.goToOperation(n)")
			+ "\")";

		getOperations().add(2, scriptOperation);
		htmlLog.append("<div><b>#3 " + scriptOperation.getOperationName() + "</b>: ");
		htmlLog.append("<li>" + iu.getString("WorkflowNormalization.ScriptWarningInsert") + "</li>");
		htmlLog.append("</div></br></br>");
		plainTextLog.add(" #3 " + scriptOperation.getOperationName() + ": " + iu.getString("WorkflowNormalization.ScriptWarningInsert"));
		return scriptOperation;
	}

	/*
	 * Normalization:
	 *  - Insert a 'Notes' (log) operation at the start when anything is normalized
	 *  - For each 'Configuration' operation:
	 * 		- Remove it
	 * 		- Move its parameters into a 'Configure Parameters' operation
	 * 		- Move its Nuix settings into a 'Configure Nuix' operation
	 *  - Turn interactive prompts into predefined values or parameters
	 *  - Split deprecated Relativity, Discover and Relativity document listing settings into their own operations
	 *  - Migrate parameter settings, regex dropdowns and scripted allowed values
	 *  - For each script operation calling goToOperation(n), add a warning script before it
	*/
	public boolean normalize(StringBuilder normalizationHtmlLog, Set<String> messageLines) {
		// An AtomicBoolean lets the lambda below set the flag, because locals captured by a lambda
		// must be effectively final.
		AtomicBoolean normalizationPerformed = new AtomicBoolean(false);
		// The first message line carries the running implementation version, read from the
		// package.
		String version = new Version(Workflow.class.getPackage().getImplementationVersion()).toString();
		messageLines.add(iu.getFormattedString("WorkflowNormalization.Message1", version));
		List<String> normalizationPlainTextLog = new ArrayList<>();

		ConfigureParametersOperation configureParametersOperation = null;
		LogOperation logOperation = null;
		StaticParameter addEvidenceSource = null;
		StaticParameter addEvidenceName = null;
		StaticParameter useCaseLocation = null;
		// The loop iterates over this snapshot while the live list is edited. Operations inserted
		// during normalization are therefore not visited, and i always refers to original
		// positions.
		List<Operation> originalOperations = new ArrayList<>();
		originalOperations.addAll(getOperations());
		// The four last* indices hold the current list positions of the Configure Parameters and
		// Configure Nuix operations created for the most recent enabled or disabled Configuration
		// operation; -1 means none has been created yet.
		int lastConfigureParametersOperation = -1;
		int lastConfigureNuixOperation = -1;
		int lastDisabledConfigureParametersOperation = -1;
		int lastDisabledConfigureNuixOperation = -1;
		// insertedOperationsCount is the net number of operations inserted minus removed so far.
		// The next original operation to visit therefore sits at its original index plus this
		// count in the live list, and log labels use i + 1 + insertedOperationsCount as a 1-based
		// position.
		int insertedOperationsCount = 0;

		for (int i = 0; i < originalOperations.size(); i++) {
			Operation operation = originalOperations.get(i);
			// args: operation index, inserted operations count, message, optional flag to also add the message to messageLines
			MultiConsumer addNormalizationLog = params -> {
				// The label is built from the captured current operation, so log lines from this
				// lambda always name the original operation being visited. For example, i = 2 with
				// an offset of 1 produces the label #4.
				int _i = (int)params[0];
				int operationsCount = (int)params[1];
				String line1 = (String)params[2];
				normalizationPerformed.set(true);
				// A fourth argument of Boolean.TRUE also adds the message to messageLines; all
				// calls shown pass only three arguments.
				if (params.length > 3 && Boolean.TRUE.equals(params[3])) {
					messageLines.add("\n\n" + line1);
				}
				String operationLabel = "#" + (_i + 1 + operationsCount) + " " + operation.getOperationName();
				normalizationHtmlLog.append("<div><b>").append(operationLabel).append("</b>: ")
						.append("<li>").append(line1).append("</li>").append("</div></br></br>");
				normalizationPlainTextLog.add(" " + operationLabel + ": " + line1);
			};
			//Handle Configuration and Configure Parameters / Configure Nuix Migration
			if (operation instanceof ConfigurationOperation) {
				// A Configuration operation is replaced: it is removed from the list, and its
				// parameters and settings move into Configure Parameters and Configure Nuix
				// operations inserted right after its former position.
				ConfigurationOperation configurationOperation = (ConfigurationOperation) operation;
				// Add operation to write notes
				if (logOperation == null) {
					normalizationPerformed.set(true);
					logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
					insertedOperationsCount++;
				}
				// Remove the configuration operation since it is no longer supported
				getOperations().remove(i + insertedOperationsCount);
				normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configurationOperation.getOperationName() + "</b>: ");
				normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.RemovedConfiguration") + "</li>");
				normalizationHtmlLog.append("</div></br></br>");
				normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + configurationOperation.getOperationName() + ": "
						+ iu.getString("WorkflowNormalization.RemovedConfiguration"));
				insertedOperationsCount--;
				// If the old configuration operation has recorded placeholder values,
				// migrate those over to actual static parameter settings
				if (configurationOperation.placeholders != null && configurationOperation.placeholders.size() > 0) {
					if (configurationOperation.parameters == null) {
						configurationOperation.parameters = new ArrayList<>();
					}
					for (Object[] p : configurationOperation.placeholders) {
						String placeholderName = (String) p[0];
						String placeholderValue = (String) p[1];
						configurationOperation.parameters.add(new StaticParameter(placeholderName, placeholderValue));
					}
					configurationOperation.placeholders = null;
				}
				// Any non-default setting of this kind requires a Configure Nuix operation: either
				// profile flag, workflow-sourced parallel processing, required profile files, a
				// password type other than NONE, a non-blank key store path, or FROM_FILE
				// settings.
				boolean normalizeNuixSettings =
						configurationOperation.useConfigurationProfile
								|| configurationOperation.useProcessingProfile
								|| configurationOperation.parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW
								|| configurationOperation.requireFilesInExecutionProfile
								|| (
										configurationOperation.passwordSettingsType != null
										&& configurationOperation.passwordSettingsType != PasswordSettingsType.NONE) ||
								(configurationOperation.keyStoreFilePath != null && !configurationOperation.keyStoreFilePath.trim().equals(""))
								|| configurationOperation.nuixSettingsType == NuixSettingsType.FROM_FILE;
				// Parameters are migrated only when the list is non-empty, which counts
				// placeholders converted just above.
				boolean normalizeParameters = (configurationOperation.parameters != null && configurationOperation.parameters.size() > 0);
				if (normalizeNuixSettings || normalizeParameters) {
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.ConfigurationNormalization"));
				}
				// Enabled and disabled Configuration operations migrate into separate enabled and
				// disabled targets, tracked by separate indices, so the disabled state carries
				// over.
				if (!configurationOperation.disabled) {
					// These conditions detect that the previous Configuration operation was
					// adjacent and already created targets at the current position, in which case
					// those targets are reused. For two adjacent Configuration operations needing
					// both targets: after the first, the list is notes, CP at 1, CN at 2, second
					// Configuration at 3, offset 2. Removing the second drops the offset to 1, so
					// i + offset = 2 matches the Configure Nuix index and 1 matches the Configure
					// Parameters index, and both targets are reused.
					boolean configureParametersCondition = (i + insertedOperationsCount == lastConfigureParametersOperation)
							|| (i + insertedOperationsCount == lastConfigureNuixOperation &&
									(i - 1 + insertedOperationsCount == lastConfigureParametersOperation));
					boolean configureNuixCondition = (i + insertedOperationsCount == lastConfigureNuixOperation);

					if (!configureParametersCondition && normalizeParameters) {
						//Add a Configure Parameters operation if not previously created above
						ConfigureParametersOperation configureParameters = new ConfigureParametersOperation();
						configureParameters.staticParameters = new ArrayList<StaticParameter>();
						configureParameters.userParameters = new ArrayList<StaticParameter>();
						// The new target goes directly after the removed operation's position;
						// lastConfigureParametersOperation then records its current index, i +
						// offset after the increment.
						getOperations().add(i + 1 + insertedOperationsCount, configureParameters);
						insertedOperationsCount++;
						normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configureParameters.getOperationName() + "</b>: ");
						normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.AddedOperation") + "</li>");
						normalizationHtmlLog.append("</div></br></br>");
						normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + configureParameters.getOperationName() + ": " + iu.getString("WorkflowNormalization.AddedOperation"));
						lastConfigureParametersOperation = i + insertedOperationsCount;

						// The first enabled Configure Parameters created here also becomes the
						// shared target for interactive-prompt migrations of later AddEvidence and
						// UseCase operations, which then insert none of their own.
						if (configureParametersOperation == null) configureParametersOperation = configureParameters;
					}

					// Configure Nuix is inserted after any Configure Parameters added just above,
					// so parameters always come first in the pair.
					if (!configureNuixCondition && normalizeNuixSettings) {
						//Add a Configure Nuix operation if not previously created above
						ConfigureNuixOperation configureNuix = new ConfigureNuixOperation();
						getOperations().add(i + 1 + insertedOperationsCount, configureNuix);
						insertedOperationsCount++;
						normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configureNuix.getOperationName() + "</b>: ");
						normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ConfigureNuixInsert") + "</li>");
						normalizationHtmlLog.append("</div></br></br>");
						normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + configureNuix.getOperationName() + ": " + iu.getString("WorkflowNormalization.ConfigureNuixInsert"));

						lastConfigureNuixOperation = i + insertedOperationsCount;
					}
				} else {
					// Add disabled Configure Parameters operation and Configure Nuix operation
					boolean configureParametersDisabledCondition =
							(i + insertedOperationsCount == lastDisabledConfigureParametersOperation) ||
									(i + insertedOperationsCount == lastDisabledConfigureNuixOperation &&
											(i - 1 + insertedOperationsCount == lastDisabledConfigureParametersOperation));
					boolean configureNuixDisabledCondition = (i + insertedOperationsCount == lastDisabledConfigureNuixOperation);
					// Same reuse rules as the enabled branch, applied to the disabled indices. The
					// new targets are created disabled and never become the shared
					// configureParametersOperation.
					if (!configureParametersDisabledCondition && normalizeParameters) {
						//Add a Configure Parameters operation if not previously created above
						ConfigureParametersOperation configureParameters = new ConfigureParametersOperation();
						configureParameters.staticParameters = new ArrayList<StaticParameter>();
						configureParameters.userParameters = new ArrayList<StaticParameter>();
						configureParameters.disabled = true;
						getOperations().add(i + 1 + insertedOperationsCount, configureParameters);
						insertedOperationsCount++;
						normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configureParameters.getOperationName() + "</b>: ");
						normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.AddedOperation") + "</li>");
						normalizationHtmlLog.append("</div></br></br>");
						normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + configureParameters.getOperationName() + ": " + iu.getString("WorkflowNormalization.AddedOperation"));
						lastDisabledConfigureParametersOperation = i + insertedOperationsCount;

					}
					if (!configureNuixDisabledCondition && normalizeNuixSettings) {
						//Add a Configure Nuix operation if not previously created above
						ConfigureNuixOperation configureNuix = new ConfigureNuixOperation();
						configureNuix.disabled = true;
						getOperations().add(i + 1 + insertedOperationsCount, configureNuix);
						insertedOperationsCount++;
						normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configureNuix.getOperationName() + "</b>: ");
						normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ConfigureNuixInsert") + "</li>");
						normalizationHtmlLog.append("</div></br></br>");
						normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + configureNuix.getOperationName() + ": " + iu.getString("WorkflowNormalization.ConfigureNuixInsert"));
						lastDisabledConfigureNuixOperation = i + insertedOperationsCount;
					}
				}
				// The target is looked up by its recorded index, which is still valid because
				// anything else inserted in this iteration went to a higher position.
				if(normalizeParameters) {
					ConfigureParametersOperation configureParameters = null;
					if( !configurationOperation.disabled ) {
						configureParameters = (ConfigureParametersOperation) getOperations().get(lastConfigureParametersOperation);
					} else {
						configureParameters = (ConfigureParametersOperation) getOperations().get(lastDisabledConfigureParametersOperation);
					}
					// Notes are appended on a new line when the target already has non-blank
					// notes, so merged Configuration operations keep all their notes.
					if (configureParameters.notes != null && !configureParameters.notes.trim().equals("")) {
						configureParameters.notes = configureParameters.notes + "\n" + configurationOperation.notes;
					} else {
						configureParameters.notes = configurationOperation.notes;
					}
					// Configure Parameters
					if (configurationOperation.promptAtExecution) {
						configureParameters.userParameters.addAll(configurationOperation.parameters);
						if (migrateRegexDropdowns(configureParameters.userParameters)) {
							addNormalizationLog.accept(i, insertedOperationsCount, iu.getString("WorkflowNormalization.ParameterRegexDropdown"));
						}
					} else {
						configureParameters.staticParameters.addAll(configurationOperation.parameters);
					}
				}
				if(normalizeNuixSettings) {
					// Configure Nuix
					ConfigureNuixOperation configureNuix = null;
					if(!configurationOperation.disabled) {
						configureNuix = (ConfigureNuixOperation) getOperations().get(lastConfigureNuixOperation);
					} else {
						configureNuix = (ConfigureNuixOperation) getOperations().get(lastDisabledConfigureNuixOperation);
					}
					if (configureNuix.notes != null && !configureNuix.notes.trim().equals("")) {
						configureNuix.notes = configureNuix.notes + "\n" + configurationOperation.notes;
					} else {
						configureNuix.notes = configurationOperation.notes;
					}

					//Handle migration for when Nuix settings were only indicating profile selection
					if (configurationOperation.nuixSettingsType == NuixSettingsType.FROM_FILE) {
						configurationOperation.useConfigurationProfile = true;
					}

					if (configurationOperation.useConfigurationProfile) {
						if (configurationOperation.profileFilePath != null && !configurationOperation.profileFilePath.trim().equals("")) {
							configureNuix.useConfigurationProfile = true;
							configureNuix.profileFilePath = configurationOperation.profileFilePath;
						}
					}
					if (configurationOperation.useProcessingProfile) {
						if (configurationOperation.processingProfileName != null && !configurationOperation.processingProfileName.trim().equals("")) {
							configureNuix.useProcessingProfile = true;
							configureNuix.processingProfileName = configurationOperation.processingProfileName;
						}
					}
					// Worker and broker settings are copied only when the source is set and is not
					// PROFILE; a blank broker IP leaves the target's value untouched.
					if (configurationOperation.parallelProcessingSettingsSource != null
							&& configurationOperation.parallelProcessingSettingsSource != ParallelProcessingSettingsSource.PROFILE) {
						configureNuix.parallelProcessingSettingsSource = configurationOperation.parallelProcessingSettingsSource;
						configureNuix.workflowLocalWorkersCount = configurationOperation.workflowLocalWorkersCount;
						configureNuix.workflowLocalWorkersMemoryMb = configurationOperation.workflowLocalWorkersMemoryMb;
						configureNuix.workflowBrokerWorkersCount = configurationOperation.workflowBrokerWorkersCount;
						if (configurationOperation.workflowBrokerIp != null && !configurationOperation.workflowBrokerIp.trim().equals("")) {
							configureNuix.workflowBrokerIp = configurationOperation.workflowBrokerIp;
						}
						configureNuix.workflowBrokerPort = configurationOperation.workflowBrokerPort;
						configureNuix.requireFilesInExecutionProfile = configurationOperation.requireFilesInExecutionProfile;
					}
					// Required profile files are switched on whenever the source asks for them.
					if(configurationOperation.requireFilesInExecutionProfile) {
						configureNuix.requireFilesInExecutionProfile = true;
					}
					if( configurationOperation.passwordSettingsType != null && configurationOperation.passwordSettingsType != PasswordSettingsType.NONE) {
						// For PASSWORD_LIST, entries already on a target that uses a list come
						// first and the source's entries are appended: a target holding two
						// entries merged with a source holding one ends with three, in that order.
						if( configurationOperation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST ) {
							List<Object[]> passwordList = new ArrayList<>();
							if( configureNuix.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST &&
									configureNuix.passwordList != null &&
									configureNuix.passwordList.size() > 0
							) {
								passwordList.addAll(configureNuix.passwordList);
							}
							if( configurationOperation.passwordList != null &&
									configurationOperation.passwordList.size() > 0
							) {
								passwordList.addAll(configurationOperation.passwordList);
							}
							configureNuix.passwordList = passwordList;
						}
						// A blank password file path does not overwrite the target's path, while
						// the password type is always taken from the source inside this branch.
						if( configurationOperation.passwordFilePath != null &&
								!configurationOperation.passwordFilePath.trim().equals("")
						) {
							configureNuix.passwordFilePath = configurationOperation.passwordFilePath;
						}
						configureNuix.passwordSettingsType = configurationOperation.passwordSettingsType;
					}
					// The key store path is copied only when non-blank.
					if(configurationOperation.keyStoreFilePath != null && !configurationOperation.keyStoreFilePath.trim().equals("")) {
						configureNuix.keyStoreFilePath = configurationOperation.keyStoreFilePath;
					}
				}
			}
			// Enabled AddEvidence operations that are not predefined are made predefined. Missing
			// values become placeholders, and each placeholder is added once as a user parameter
			// to the shared Configure Parameters operation.
			if(operation instanceof AddEvidenceOperation) {
				AddEvidenceOperation addEvidenceOperation = (AddEvidenceOperation) operation;
				if (!addEvidenceOperation.predefined && !operation.disabled) {

					// Add operation to write notes
					if (logOperation == null) {
						normalizationPerformed.set(true);
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					// The shared Configure Parameters operation is created only if no earlier step
					// made one. It lands at index 1 after the notes operation, which is why the
					// notes operation is inserted first.
					if (configureParametersOperation == null) {
						normalizationPerformed.set(true);
						messageLines.add("\n\n" + iu.getString("WorkflowNormalization.InterractivePromptsNormalized"));
						configureParametersOperation = insertConfigurationOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					addEvidenceOperation.predefined = true;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ChangedToPredefined") + "</li>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName()
							+ ": " + iu.getString("WorkflowNormalization.ChangedToPredefined"));
					// Path, load file, evidence listing and dataset scopes need a source; an empty
					// source is replaced with the {add_evidence_source} placeholder.
					if (addEvidenceOperation.sourceScope.equals(SourceScope.PATH_ITEM)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.LOADFILE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.EVIDENCE_LISTING)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.DATASET)
					) {
						if ((addEvidenceOperation.source == null || addEvidenceOperation.source.length() == 0)) {
							normalizationHtmlLog.append("<li>" + iu.getFormattedString("WorkflowNormalization.PathMessage", "{add_evidence_source}") + "</li>");
							normalizationPlainTextLog.add("\t" + iu.getFormattedString("WorkflowNormalization.PathMessage", "{add_evidence_source}"));

							addEvidenceOperation.source = "{add_evidence_source}";
							// The parameter object is created for the first empty source only;
							// later AddEvidence operations reuse the same placeholder name without
							// adding a second parameter. Its regex .+ requires a non-empty value.
							if (addEvidenceSource == null) {
								addEvidenceSource = new StaticParameter();
								addEvidenceSource.setName("{add_evidence_source}");
								addEvidenceSource.setFriendlyName(iu.getString("WorkflowNormalization.PathFriendlyName"));
								addEvidenceSource.setDescription(iu.getString("WorkflowNormalization.PathDescription"));
								addEvidenceSource.setRegex(".+");
								configureParametersOperation.userParameters.add(addEvidenceSource);
							}
						}
					}
					// These scopes need an evidence name; an empty name becomes
					// {add_evidence_name}, whose parameter defaults to the value Evidence 1.
					if (addEvidenceOperation.sourceScope.equals(SourceScope.PATH_ITEM)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.LOADFILE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.MICROSOFT_GRAPH)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.SHAREPOINT)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.EXCHANGE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.ENTERPRISE_VAULT)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.S3)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.SQL_SERVER)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.ORACLE)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.DOCUMENTUM)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.DROPBOX)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.SSH)
							|| addEvidenceOperation.sourceScope.equals(SourceScope.HISTORICAL_TWITTER)
					) {
						if (addEvidenceOperation.evidenceName == null || addEvidenceOperation.evidenceName.length() == 0) {
							normalizationHtmlLog.append("<li>" + iu.getFormattedString("WorkflowNormalization.EvidenceMessage", "{add_evidence_name}") + "</li>");
							normalizationPlainTextLog.add("\t" + iu.getFormattedString("WorkflowNormalization.EvidenceMessage", "{add_evidence_name}"));

							addEvidenceOperation.evidenceName = "{add_evidence_name}";
							if (addEvidenceName == null) {
								addEvidenceName = new StaticParameter();
								addEvidenceName.setName("{add_evidence_name}");
								addEvidenceName.setValue("Evidence 1");
								addEvidenceName.setFriendlyName(iu.getString("WorkflowNormalization.EvidenceFriendlyName"));
								addEvidenceName.setDescription(iu.getString("WorkflowNormalization.EvidenceDescription"));
								addEvidenceName.setRegex(".+");
								configureParametersOperation.userParameters.add(addEvidenceName);
							}

						}
					}
					// Closes the div opened for this operation after any placeholder list items
					// were appended.
					normalizationHtmlLog.append("</div></br></br>");

				}
			}
			// UseCase operations get the same treatment, disabled ones included: predefined is
			// set, and an empty case location becomes the {use_case_location} user parameter,
			// created once.
			if(operation instanceof UseCaseOperation) {
				UseCaseOperation useCaseOperation = (UseCaseOperation) operation;
				if (!useCaseOperation.predefined) {

					// Add operation to write notes
					if (logOperation == null) {
						normalizationPerformed.set(true);
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					if (configureParametersOperation == null) {
						normalizationPerformed.set(true);
						messageLines.add("\n\n" + iu.getString("WorkflowNormalization.InterractivePromptsNormalized"));
						configureParametersOperation = insertConfigurationOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					useCaseOperation.predefined = true;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ChangedToPredefined") + "</li>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": " + iu.getString("WorkflowNormalization.ChangedToPredefined"));
					if (useCaseOperation.caseLocation == null || useCaseOperation.caseLocation.length() == 0) {
						normalizationHtmlLog.append("<li>" + iu.getFormattedString("WorkflowNormalization.CaseLocationMessage", "{use_case_location}") + "</li>");
						normalizationPlainTextLog.add("\t" + iu.getFormattedString("WorkflowNormalization.CaseLocationMessage", "{use_case_location}"));

						useCaseOperation.caseLocation = "{use_case_location}";
						if (useCaseLocation == null) {
							useCaseLocation = new StaticParameter();
							useCaseLocation.setName("{use_case_location}");
							useCaseLocation.setFriendlyName(iu.getString("WorkflowNormalization.CaseLocationFriendlyName"));
							useCaseLocation.setDescription(iu.getString("WorkflowNormalization.CaseLocationDescription"));
							useCaseLocation.setRegex(".+");
							configureParametersOperation.userParameters.add(useCaseLocation);
						}

					}
					normalizationHtmlLog.append("</div></br></br>");
				}
			}
			if(operation instanceof DetectAndAssignCustodiansOperation ) {
				DetectAndAssignCustodiansOperation detectAndAssignCustodiansOperation = (DetectAndAssignCustodiansOperation)operation;
				// Interactive custodian assignment is switched off; unlike AddEvidence, no
				// Configure Parameters operation is needed.
				if(detectAndAssignCustodiansOperation.interactiveAssignment) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.InterractivePromptsNormalized"));
					detectAndAssignCustodiansOperation.interactiveAssignment = false;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.DisabledManualInteractiveAssignment") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.DisabledManualInteractiveAssignment"));
				}
			}
			if(operation instanceof AddToProductionSetOperation) {
				AddToProductionSetOperation addToProductionSetOperation = (AddToProductionSetOperation)operation;

				// Prompting for numbering at execution is switched off and the change is logged.
				if(addToProductionSetOperation.promptForNumberingAtExecution) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.InterractivePromptsNormalized"));
					addToProductionSetOperation.promptForNumberingAtExecution = false;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.DisabledPromptForNumberingAtExecution") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.DisabledPromptForNumberingAtExecution"));
				}
			}
			// Enabled CloseNuix operations are disabled rather than removed, so positions and the
			// offset stay unchanged.
			if(operation instanceof CloseNuixOperation && !operation.disabled) {
				CloseNuixOperation closeNuixOperation = (CloseNuixOperation)operation;
				if (!closeNuixOperation.disabled) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					normalizationPerformed.set(true);
					closeNuixOperation.disabled = true;

					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.DisabledOperation") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.DisabledOperation"));
				}
			}
			if(operation instanceof NotifyOperation) {
				NotifyOperation notifyOperation = (NotifyOperation)operation;
				// Interactive notifications are made non-interactive.
				if (notifyOperation.interactive) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.InterractivePromptsNormalized"));

					notifyOperation.interactive = false;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.DisabledInteractiveNotification") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.DisabledInteractiveNotification"));
				}
			}
			if(operation instanceof ConfigureRelativityConnectionOperation) {
				ConfigureRelativityConnectionOperation workspaceOperation = (ConfigureRelativityConnectionOperation)operation;
				// Workspace settings move into a new RelativitySetWorkspaceOperation inserted
				// right after this operation, carrying its disabled state. The old fields are
				// nulled, so this condition is false if the workflow is normalized again.
				if (workspaceOperation.workspaceIdentifier != null || workspaceOperation.workspaceName != null) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}

					RelativitySetWorkspaceOperation configureWorkspaceOperation = new RelativitySetWorkspaceOperation();
					configureWorkspaceOperation.workspaceIdentifierType = workspaceOperation.workspaceIdentifierType;
					configureWorkspaceOperation.folderPath = workspaceOperation.folderPath;
					configureWorkspaceOperation.createPathIfNotExists = workspaceOperation.createPathIfNotExists;
					configureWorkspaceOperation.workspaceIdentifier = workspaceOperation.workspaceIdentifier;
					configureWorkspaceOperation.disabled = workspaceOperation.disabled;
					//Clean up the old config operation
					workspaceOperation.workspaceName = null;
					workspaceOperation.workspaceIdentifier = null;
					workspaceOperation.workspaceIdentifierType = null;
					workspaceOperation.folderPath = null;
					workspaceOperation.createPathIfNotExists = null;

					// Inserting after the current operation means the new one's 1-based label is i
					// + 1 + offset after the increment.
					getOperations().add(i + 1 + insertedOperationsCount, configureWorkspaceOperation);
					insertedOperationsCount++;
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + configureWorkspaceOperation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.SetRelativityWorkspaceInsert") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.SetRelativityWorkspaceInsert"));

					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.RelativityNormalization"));
				}
			}
			if(operation instanceof ConfigureDiscoverConnectionOperation) {
				ConfigureDiscoverConnectionOperation configureDiscoverConnectionOperation = (ConfigureDiscoverConnectionOperation)operation;
				// Existing ConfigureDiscoverConnectionOperation instances are converted in place:
				// the hostname is taken from connectApiUrl, or from the raw URL if parsing fails,
				// and the URL is then cleared. This step sets no flag and writes no log entry, so
				// on its own it does not make normalize return true.
				if(configureDiscoverConnectionOperation.connectApiUrl != null) {
					try {
						configureDiscoverConnectionOperation.hostname = FormattingUtils.getHostnameFromUrl(configureDiscoverConnectionOperation.connectApiUrl);
					} catch (URISyntaxException e) {
						LOGGER.error("Cannot parse hostname from URL "+configureDiscoverConnectionOperation.connectApiUrl, e);
						configureDiscoverConnectionOperation.hostname = configureDiscoverConnectionOperation.connectApiUrl;
					}
					configureDiscoverConnectionOperation.connectApiUrl = null;
				}
			}
			if(operation instanceof UseDiscoverCaseOperation) {
				UseDiscoverCaseOperation useDiscoverCaseOperation = (UseDiscoverCaseOperation)operation;
				// Connection data moves into a new ConfigureDiscoverConnectionOperation inserted
				// in front of this operation, at index i + offset, so it runs ahead of the case
				// operation with the same disabled state. The old fields are nulled afterwards.
				if (useDiscoverCaseOperation.discoverServiceId != null || (useDiscoverCaseOperation.connectApiUrl != null && useDiscoverCaseOperation.apiToken != null)) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}

					ConfigureDiscoverConnectionOperation configureDiscoverConnectionOperation = new ConfigureDiscoverConnectionOperation();
					configureDiscoverConnectionOperation.disabled = useDiscoverCaseOperation.disabled;
					configureDiscoverConnectionOperation.useDiscoverService = useDiscoverCaseOperation.useDiscoverService;
					configureDiscoverConnectionOperation.discoverServiceId = useDiscoverCaseOperation.discoverServiceId;
					try {
						configureDiscoverConnectionOperation.hostname = FormattingUtils.getHostnameFromUrl(useDiscoverCaseOperation.connectApiUrl);
					} catch (URISyntaxException e) {
						LOGGER.error("Cannot parse hostname from URL "+useDiscoverCaseOperation.connectApiUrl, e);
						configureDiscoverConnectionOperation.hostname = useDiscoverCaseOperation.connectApiUrl;
					}
					configureDiscoverConnectionOperation.apiToken = useDiscoverCaseOperation.apiToken;

					//Clean up the old deprecated operation
					useDiscoverCaseOperation.discoverServiceId = null;
					useDiscoverCaseOperation.apiToken = null;
					useDiscoverCaseOperation.connectApiUrl = null;

					getOperations().add(i + insertedOperationsCount, configureDiscoverConnectionOperation);
					insertedOperationsCount++;
					// Because the insertion is in front, the new operation's 1-based position is i
					// + offset after the increment.
					normalizationHtmlLog.append("<div><b>#" + (i + insertedOperationsCount) + " " + configureDiscoverConnectionOperation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ConfigureDiscoverConnectionInsert") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.ConfigureDiscoverConnectionInsert"));

					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.DiscoverNormalization"));
				}
			}
			if(operation instanceof ListRelativityDocumentsOperation) {
				ListRelativityDocumentsOperation listRelativityDocumentsOperation = (ListRelativityDocumentsOperation)operation;
				// Tagging of matches is split out into a MatchItemsOperation that matches by
				// document ID only. It is inserted after this operation and reads the exported
				// list, with the tag, scope, disabled state and notes copied over.
				if (Boolean.TRUE.equals(listRelativityDocumentsOperation.tagMatches)) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}

					MatchItemsOperation matchItemsOperation = new MatchItemsOperation();
					matchItemsOperation.matchItemsByGUID = false;
					matchItemsOperation.matchItemsByMD5 = false;
					matchItemsOperation.matchItemsByDocID = true;
					matchItemsOperation.scope = listRelativityDocumentsOperation.scope;
					boolean resetExportLocation = false;
					// Matching needs the export file, so export is switched on with a path under
					// the case folder when it was off, and an extra log entry records the new
					// location.
					if(!listRelativityDocumentsOperation.exportMatches) {
						listRelativityDocumentsOperation.exportMatches = true;
						listRelativityDocumentsOperation.exportLocation = "{case_folder}/Temp/DocumentsInRelativity.txt";
						resetExportLocation = true;
					}
					matchItemsOperation.sourceTextFile = listRelativityDocumentsOperation.exportLocation;
					matchItemsOperation.tag = listRelativityDocumentsOperation.tag;
					matchItemsOperation.tagScope = MatchScope.MATCHES;
					matchItemsOperation.disabled = listRelativityDocumentsOperation.disabled;
					matchItemsOperation.notes = listRelativityDocumentsOperation.notes;

					getOperations().add(i+1+insertedOperationsCount, matchItemsOperation);
					insertedOperationsCount++;

					if( resetExportLocation ) {
						normalizationHtmlLog.append("<div><b>#" + (i+insertedOperationsCount) + " " + listRelativityDocumentsOperation.getOperationName() + "</b>: ");
						normalizationHtmlLog.append("<li>" + iu.getFormattedString("WorkflowNormalization.SetExportLocation", listRelativityDocumentsOperation.exportLocation) + "</li>");
						normalizationHtmlLog.append("</div></br></br>");
					}
					normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " + matchItemsOperation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.MatchItemsInsert") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					if( resetExportLocation ) {
						normalizationPlainTextLog.add(" #" + (i + insertedOperationsCount) + " " + operation.getOperationName() + ": "
								+ iu.getFormattedString("WorkflowNormalization.SetExportLocation", listRelativityDocumentsOperation.exportLocation));
					}
					normalizationPlainTextLog.add(" #" + (i + 1 + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.MatchItemsInsert"));

					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getString("WorkflowNormalization.ListRelativityDocumentsNormalization"));

					// The moved fields are nulled, so the tagMatches test fails if the workflow is
					// normalized again.
					listRelativityDocumentsOperation.tagMatches = null;
					listRelativityDocumentsOperation.tag = null;
					listRelativityDocumentsOperation.exportMatches = null;
				}
			}
			// Only Configure Parameters operations that were in the original list reach this
			// branch; each of their user parameters is migrated here.
			if(operation instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation o = (ConfigureParametersOperation)operation;
				//Convert allowed values that reference scripts into scripted parameters.
				boolean removedRegexFromProtectedParameters = false;
				boolean parameterNormalizationPerformed = false;
				boolean normalizedRegexDropdowns = false;
				for ( StaticParameter parameter : o.userParameters ) {
					migrateParameterSettings(parameter);
					if (migrateRegexDropdown(parameter)) {
						normalizedRegexDropdowns = true;
					}
					// Allowed values are rebuilt in their original order, without the script
					// references.
					LinkedHashSet<String> allowedValues = new LinkedHashSet<>();
					// A parameter with no allowed values skips the rest of this loop body,
					// including the protected-regex check below.
					if (parameter.getAllowedValues() == null) continue;
					for (String allowedVal : parameter.getAllowedValues()) {
						// Detection runs on the lower-cased value, but the path is taken from the
						// original text after the first colon, so everything after that colon,
						// including further colons, forms the path.
						ScriptLanguage scriptLanguage = ScriptUtils.getScriptLanguage(allowedVal.toLowerCase());
						if (scriptLanguage != null) {
							String scriptPath = allowedVal.split(":",2)[1];
							parameterNormalizationPerformed = true;
							if (logOperation == null) {
								logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
								insertedOperationsCount++;
							}
							parameter.setParameterType(ParameterType.SCRIPTED);
							parameter.setUseLibraryFile(false);
							parameter.setScriptLanguage(scriptLanguage);
							try {
								// A script that cannot be read leaves empty code and adds a note
								// to the description; the parameter is still converted to
								// SCRIPTED.
								parameter.setScriptCode(FileUtils.readFileWithAutodetectEncoding(new File(scriptPath)));
							} catch (Exception e) {
								parameter.setScriptCode("");
								parameter.setDescription(parameter.getDescription() + "\nFailed to retrieve script code from " + scriptPath);
							}
							parameter.setValue("");
						} else {
							allowedValues.add(allowedVal);
						}
					}
					parameter.setAllowedValues(allowedValues);

					//Remove regexes from protected parameters when found
					//Also, insert a note that the regex was removed
					if( ParameterType.TEXT_MASKED.equals(parameter.getParameterType()) || ParameterType.TEXT_PROTECTED.equals(parameter.getParameterType()) ) {
						if( parameter.getRegex() != null && parameter.getRegex().length() > 0) {
							parameter.setRegex("");
							removedRegexFromProtectedParameters = true;
						}
					}
				}

				// Each kind of change is logged once per operation through the shared lambda, with
				// the notes operation inserted first if it is still missing.
				if (parameterNormalizationPerformed) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					addNormalizationLog.accept(i, insertedOperationsCount, iu.getString("WorkflowNormalization.ConvertedToScriptedParameter"));
				}
				if (normalizedRegexDropdowns) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					addNormalizationLog.accept(i, insertedOperationsCount, iu.getString("WorkflowNormalization.ParameterRegexDropdown"));
				}

				if( removedRegexFromProtectedParameters ) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					addNormalizationLog.accept(i, insertedOperationsCount, iu.getString("WorkflowNormalization.RemovedRegexFromProtectedParameters"));
				}
			}
			if(operation instanceof ScriptOperation) {
				boolean scriptNormalizationPerformed = false;
				ScriptOperation o = (ScriptOperation) operation;
				List<String> methodLines = new ArrayList<>();

				// Only inline scripts are scanned. For each line whose trimmed text is exactly one
				// goToOperation call with an integer argument, the 0-based line index is recorded:
				// workflow_execution.goToOperation( 5 ) matches, while x =
				// workflowExecution.goToOperation(5) does not.
				if( !o.useScriptFile ) {
					String[] lines = o.scriptCode.split("\n");
					for( int j = 0; j < lines.length; j++ ) {
						String line = lines[j];
						if (line.trim().matches("(workflowExecution|workflow_execution)\\.goToOperation\\s*\\(\\s*\\d+\\s*\\)")) {
							scriptNormalizationPerformed = true;
							methodLines.add(String.valueOf(j));
						}
					}
				}

				// No warning is added while the net offset is zero, that is, when on balance no
				// operation before this point has been inserted or removed.
				if (insertedOperationsCount == 0) scriptNormalizationPerformed = false;
				if (scriptNormalizationPerformed) {
					if (logOperation == null) {
						logOperation = insertNormalizationLogOperation(normalizationHtmlLog, normalizationPlainTextLog);
						insertedOperationsCount++;
					}
					ScriptOperation scriptOperation = new ScriptOperation();
					scriptOperation.notes = (iu.getString("WorkflowNormalization.ScriptWarningSimple"));
					scriptOperation.useScriptFile = false;
					scriptOperation.scriptType = ScriptType.PYTHON;
					// The warning text is pluralized by the number of matching lines and lists
					// their indices joined by commas, for example 0, 4 for matches on the first
					// and fifth lines.
					scriptOperation.scriptCode = "workflowExecution.logWarning(\""
							+ iu.getNumeralFormattedString("WorkflowNormalization.ScriptWarning",
							methodLines.size(),
							"workflowExecution.goToOperation(n)",
							String.join(", ", methodLines))
							+ "\")" + "\n";

					// The warning script goes in front of the script operation, at index i +
					// offset, so it runs first.
					getOperations().add(i + insertedOperationsCount, scriptOperation);
					insertedOperationsCount++;

					normalizationHtmlLog.append("<div><b>#" + (i + insertedOperationsCount) + " " + scriptOperation.getOperationName() + "</b>: ");
					normalizationHtmlLog.append("<li>" + iu.getString("WorkflowNormalization.ScriptWarningInsert") + "</li>");
					normalizationHtmlLog.append("</div></br></br>");
					normalizationPlainTextLog.add(" #" + (i + insertedOperationsCount) + " " + operation.getOperationName() + ": "
							+ iu.getString("WorkflowNormalization.ScriptWarningInsert"));
					normalizationPerformed.set(true);
					messageLines.add("\n\n" + iu.getFormattedString("WorkflowNormalization.WarningScriptAdded", "workflowExecution.goToOperation(n)"));
				}
			}
		}

		// The message lines are joined without a separator, newlines are flattened to spaces, and
		// a single pass collapses double spaces. Each plain-text line has its double quotes
		// replaced by spaces, and the result becomes the notes operation's logRecords.
		if (normalizationPerformed.get()) {
			//Log the messages and record them in the inserted log operation.
			LOGGER.info(String.join("", messageLines));
			StringBuilder notes = new StringBuilder();
			notes.append(String.join("", messageLines).replace("\n", " ").replace("  ", " ")).append("\n");
			for (String line : normalizationPlainTextLog) {
				notes.append(line.replace("\"", " ")).append("\n");
				LOGGER.info(line);
			}
			logOperation.logRecords = notes.toString();
		}
		// Callers receive the HTML log and the message lines through the objects they passed in;
		// the return value only reports whether a logged normalization happened.
		return normalizationPerformed.get();
	}

	/**
	 * Performs two independent migrations: a missing match mode defaults to
	 * SYSTEM_OR_USER_PRINTABLE_VALUE, and MICROSOFT_USER_SERVICE becomes PURVIEW_SERVICE. Both
	 * callers shown ignore the return value and report only regex dropdown changes.
	 */
	private boolean migrateParameterSettings(Parameter parameter) {
		boolean migrated = false;

		if (parameter.getAllowedValuesMatchBy() == null) {
			parameter.setAllowedValuesMatchBy(ParameterValueMatchBy.SYSTEM_OR_USER_PRINTABLE_VALUE);
			migrated = true;
		}

		// Migrate the Microsoft User Service parameter type to Purview Service.
		if (parameter.getParameterType() == ParameterType.MICROSOFT_USER_SERVICE) {
			parameter.setParameterType(ParameterType.PURVIEW_SERVICE);
			migrated = true;
		}

		return migrated;
	}

	/**
	 * Runs migrateParameterSettings and migrateRegexDropdown on every parameter and returns true
	 * if any regex became a dropdown.
	 */
	private boolean migrateRegexDropdowns(List<StaticParameter> parameters) {
		boolean migrated = false;
		for (StaticParameter parameter : parameters) {
			migrateParameterSettings(parameter);
			if (migrateRegexDropdown(parameter)) {
				migrated = true;
			}
		}
		return migrated;
	}

	/*
		// Heading|Subheading
		// Heading\\|Subheading
		// Heading\\\\|Subheading
		// Heading\\\\\\|Subheading
		// Any characters allowed in dropdown options escaped with a preceding \
		// Must escape escape and | characters
	 */
	private boolean migrateRegexDropdown(Parameter parameter) {
		// Converts a regex made only of literal alternatives into allowed values, clears the regex
		// and returns true; any other regex is left unchanged and false is returned. Example:
		// Red|Green|Blue gives allowed values Red, Green and Blue.
		String regex = parameter.getRegex();

		if (regex == null || regex.trim().isEmpty()) return false;
		// String.split drops trailing empty strings, so a trailing pipe gets a space appended
		// first: Yes|No| is split into Yes, No and a single space.
		if (regex.endsWith("|")) regex += " ";
		String[] potentialValues = regex.split("\\|");
		// A regex without a pipe has a single alternative and is not converted. A leading pipe
		// gives an empty first alternative, which becomes an empty allowed value.
		if (potentialValues.length < 2) return false;

		// Check each of the subgroups, if anything matches a regex special char
		//  it means our regex was something specific that we can't separate nicely
		//  into several dropdown options.
		Set<Character> regexSpecialChars = new HashSet<>(Arrays.asList(
				'.', '+', '*', '?', '^', '$', '(', ')', '[', ']', '{', '}', '|', '\\'));

		Set<String> allowedValues = new HashSet<>();
		for (String value : potentialValues) {
			StringBuilder allowedValue = new StringBuilder();
			char[] chars = value.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];

				// A special character is accepted only as the second half of a backslash escape,
				// and only the escaped character is kept, so 1\.5 becomes 1.5. An unescaped dot, a
				// backslash before an ordinary character, or a backslash at the end rejects the
				// whole regex. Because splitting happens first, an escaped pipe leaves a trailing
				// backslash and is rejected.
				if (regexSpecialChars.contains(c)) {
					if (c != '\\') return false;
					if (i + 1 >= chars.length) return false;
					c = chars[++i];
					if (!regexSpecialChars.contains(c)) return false;
				}

				allowedValue.append(c);
			}
			// Values are gathered in a HashSet, so duplicates collapse and order is not kept.
			allowedValues.add(allowedValue.toString());
		}

		// Existing allowed values are kept, and the converted ones are added to them before the
		// regex is cleared.
		if (parameter.getAllowedValues() == null) {
			parameter.setAllowedValues(new HashSet<>());
		}
		parameter.getAllowedValues().addAll(allowedValues);
		parameter.setRegex("");
		return true;
	}

	/**
	 * Retrieve a collection of parameters which should be collected from the user at job submission time.
	 *
	 * @return A collection of parameters.
	 * @throws ParameterException Thrown when parameters sharing a name have different validation regexes.
	 */
	public List<com.ralravia.automate.utils.models.api.job.Parameter> getUserParameters() throws ParameterException {
		// Add the parameters to this returned object
		List<com.ralravia.automate.utils.models.api.job.Parameter> userConfigurationParameters = new ArrayList<>();
		// Tracks parameters by name to check that parameters sharing a name use the same validation regex.
		Map<String, StaticParameter> staticParameters = new HashMap<>();

		// Conflicts for every name are collected first and joined by newlines, so one exception
		// lists all of them.
		StringBuilder errorMessage = new StringBuilder();

		// Get the parameters configured for user input at the time of job submission.
		for(Operation op : operations) {
			// Only enabled Configure Parameters operations contribute; every user parameter is
			// wrapped and returned, duplicates included.
			if(!op.disabled && op instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) op;
				if (configureParametersOperation.userParameters != null && configureParametersOperation.userParameters.size() > 0) {
					for(StaticParameter staticParameter : configureParametersOperation.userParameters) {
						// Wrap config parameters in parameters
						com.ralravia.automate.utils.models.api.job.Parameter configurationParameter = new com.ralravia.automate.utils.models.api.job.Parameter(staticParameter);
						// Track it
						userConfigurationParameters.add(configurationParameter);

						// Parameters with the same name must use the same validation regex
						StaticParameter previousParameter = staticParameters.get( staticParameter.getName() );
						// Each parameter is compared only with the last one seen under its name,
						// and a null regex on either side is not a conflict. Example: \d+ in one
						// operation and \w+ under the same name in another add one message.
						if(previousParameter != null){
							if( previousParameter.getRegex() != null
									&& staticParameter.getRegex() != null
									&& !previousParameter.getRegex().equals( staticParameter.getRegex() )
							) {
								if( errorMessage.length() > 0 ) errorMessage.append("\n");
								errorMessage.append(iu.getFormattedString("JobResource.InconsistentValidationRegexps", staticParameter.getName()));
							}
						}
						// Store as current parameter of interest
						staticParameters.put( staticParameter.getName(), staticParameter );
					}
				}
			}
		}

		// Throw an exception if the validation regexes are inconsistent.
		if( errorMessage.length() > 0) {
			throw new ParameterException(errorMessage.toString());
		}

		// Report the added parameters
		return userConfigurationParameters;
	}

	/**
	 * Retrieve a collection of parameters which should be pre-filled for the user at job submission.
	 *
	 * @return A collection of parameters.
	 * @throws ParameterException Thrown when parameters sharing a name have different validation regexes.
	 */
	public List<com.ralravia.automate.utils.models.api.job.Parameter> getStaticParameters() throws ParameterException {
		// Add the parameters to this returned object
		List<com.ralravia.automate.utils.models.api.job.Parameter> staticConfigurationParameters = new ArrayList<>();
		// Tracks parameters by name to check that parameters sharing a name use the same validation regex.
		Map<String, StaticParameter> staticParameters = new HashMap<>();

		StringBuilder errorMessage = new StringBuilder();

		// Get the static parameters configured in the workflow.
		for(Operation op : operations) {
			// Mirrors getUserParameters over staticParameters. The two lists are checked
			// independently, so a name shared between a user and a static parameter is never
			// compared.
			if(!op.disabled && op instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) op;
				if (configureParametersOperation.staticParameters != null && configureParametersOperation.staticParameters.size() > 0) {
					for(StaticParameter staticParameter : configureParametersOperation.staticParameters) {
						// Wrap config parameters in parameters
						com.ralravia.automate.utils.models.api.job.Parameter configurationParameter = new com.ralravia.automate.utils.models.api.job.Parameter(staticParameter);
						// Track it
						staticConfigurationParameters.add(configurationParameter);

						// Parameters with the same name must use the same validation regex
						StaticParameter previousParameter = staticParameters.get( staticParameter.getName() );
						if(previousParameter != null){
							if( previousParameter.getRegex() != null
									&& staticParameter.getRegex() != null
									&& !previousParameter.getRegex().equals( staticParameter.getRegex() )
							) {
								if( errorMessage.length() > 0 ) errorMessage.append("\n");
								errorMessage.append(iu.getFormattedString("JobResource.InconsistentValidationRegexps", staticParameter.getName()));
							}
						}
						// Store as current parameter of interest
						staticParameters.put( staticParameter.getName(), staticParameter );
					}
				}
			}
		}

		// Throw an exception if the validation regexes are inconsistent.
		if( errorMessage.length() > 0) {
			throw new ParameterException(errorMessage.toString());
		}

		// Report the added parameters
		return staticConfigurationParameters;
	}


	/**
	 *	Determines whether ConfigureNuixOperations within the workflow have the "requireFilesInExecutionProfile" set to true.
	 */
	public boolean workflowRequiresFilesInExecutionProfile() {
		// Only enabled ConfigureNuixOperation instances are checked, and the scan returns at the
		// first one that requires files.
		for( Operation op : operations ) {
			if( !op.disabled && op instanceof ConfigureNuixOperation ) {
				ConfigureNuixOperation configureNuixOperation = (ConfigureNuixOperation) op;
				if( configureNuixOperation.requireFilesInExecutionProfile ) return true;
			}
		}
		return false;
	}

	/**
	 * Get all Nuix profiles required by this workflow.
	 *
	 * @return The required Nuix profiles.
	 */
	public List<JobRequiredProfile> getRequiredNuixProfiles() {
		// Nothing is collected unless some enabled Configure Nuix operation requires files in the
		// execution profile. In that case every enabled operation is scanned, one operation may
		// add several entries, and duplicates are not removed.
		List<JobRequiredProfile> requiredNuixProfiles = new ArrayList<>();

		// Find operations indicating required profiles
		if(workflowRequiresFilesInExecutionProfile()) {
			for(Operation op : operations) {
				if (!op.disabled) {
					if (op instanceof ConfigureNuixOperation) {
						ConfigureNuixOperation specializedOperation = (ConfigureNuixOperation) op;
						if (specializedOperation.useProcessingProfile) {
							// Entries of this kind need their flag set or a non-blank name. The
							// metadata, imaging and duplicate-field profiles below are added
							// whenever the operation type matches, with the field passed
							// unchanged.
							JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.processingProfileName, LibraryNuixFileType.PROCESSING_PROFILE);
							requiredNuixProfiles.add(profile);
						}
					}
					if (op instanceof AddEvidenceOperation) {
						AddEvidenceOperation specializedOperation = (AddEvidenceOperation) op;
						if (specializedOperation.metadataImportProfile != null && specializedOperation.metadataImportProfile.trim().length() > 0) {
							JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataImportProfile, LibraryNuixFileType.METADATA_IMPORT_PROFILE);
							requiredNuixProfiles.add(profile);
						}
					}
					if (op instanceof GraphConfigureConnectionOperation) {
						GraphConfigureConnectionOperation specializedOperation = (GraphConfigureConnectionOperation) op;
						if ( specializedOperation.playbookFile != null && specializedOperation.playbookFile.trim().length() > 0 ) {
							JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.playbookFile, LibraryNuixFileType.PLAYBOOK);
							requiredNuixProfiles.add(profile);
						}
					}
					if (op instanceof OcrOperation) {
						OcrOperation specializedOperation = (OcrOperation) op;
						if ( specializedOperation.useOcrProfile ) {
							JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.ocrProfileName, LibraryNuixFileType.OCR_PROFILE);
							requiredNuixProfiles.add(profile);
						}
					}
					if (op instanceof GenerateDuplicateFieldsOperation) {
						GenerateDuplicateFieldsOperation specializedOperation = (GenerateDuplicateFieldsOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.fieldMetadataProfileName, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);
					}
					if (op instanceof GeneratePrintedImagesOperation) {
						GeneratePrintedImagesOperation specializedOperation = (GeneratePrintedImagesOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.imagingProfile, LibraryNuixFileType.IMAGING_PROFILE);
						requiredNuixProfiles.add(profile);
					}
					if (op instanceof RelativityMetadataOverlayOperation) {
						RelativityMetadataOverlayOperation specializedOperation = (RelativityMetadataOverlayOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);
					}
					// Legal export always adds its metadata profile, and adds its production and
					// imaging profiles only when they are non-blank.
					if (op instanceof LegalExportOperation) {
						LegalExportOperation specializedOperation = (LegalExportOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);

						if (specializedOperation.productionProfile != null && specializedOperation.productionProfile.trim().length() > 0 ) {
							JobRequiredProfile profile2 = new JobRequiredProfile(specializedOperation.productionProfile, LibraryNuixFileType.PRODUCTION_PROFILE);
							requiredNuixProfiles.add(profile2);
						}

						if (specializedOperation.imagingProfile != null && specializedOperation.imagingProfile.trim().length() > 0 ) {
							JobRequiredProfile profile2 = new JobRequiredProfile(specializedOperation.imagingProfile, LibraryNuixFileType.IMAGING_PROFILE);
							requiredNuixProfiles.add(profile2);
						}
					}
					if (op instanceof ExportItemsOperation) {
						ExportItemsOperation specializedOperation = (ExportItemsOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);
					}
					if (op instanceof MetadataExportOperation) {
						MetadataExportOperation specializedOperation = (MetadataExportOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);
					}
					if (op instanceof MetadataToSqlOperation) {
						MetadataToSqlOperation specializedOperation = (MetadataToSqlOperation) op;
						JobRequiredProfile profile = new JobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
						requiredNuixProfiles.add(profile);
					}
				}
			}
		}

		return requiredNuixProfiles;
	}
	
	/**
	 * Clears the original state of all operations and the values of masked or protected parameters that have
	 * a protected value, so that sensitive information is not left in a saved or exported workflow.
	 */
	public void clearSensitiveValues() {
		// For each operation
		for(Operation operation : operations) {
			// Drop the original state kept by the operation
			if(operation.getOriginalState() != null){
				// Original state is dropped for every operation, not only for parameter
				// operations.
				operation.setOriginalState(null);
			}
			// If its a configure parameters operation, handle parameters in it
			if(operation instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;

				// For each static parameter
				for( StaticParameter parameter : configureParametersOperation.staticParameters ) {
					// Clear the value if a protected value is set
					if( parameter.isEffectiveTypeMaskedOrProtected() ) {
						// The plain value is nulled only for masked or protected parameters that
						// already hold a non-empty protected value; a sensitive parameter without
						// one keeps its value.
						String value = parameter.getProtectedValue();
						if (value != null && value.length() > 0) {
							parameter.setValue(null);
						}
					}
				}
				// For each user (job configurable) parameter
				for( StaticParameter parameter : configureParametersOperation.userParameters ) {
					// Clear the value if a protected value is set
					if( parameter.isEffectiveTypeMaskedOrProtected() ) {
						// Same rule, applied to user parameters.
						String value = parameter.getProtectedValue();
						if (value != null && value.length() > 0) {
							parameter.setValue(null);
						}
					}
				}
			}
		}
	}

	/** Removes unused script data from user parameters. Non-scripted parameters lose both script code and library file;
	 * scripted parameters using a library file lose their script code, the others lose their library file.
	 * @return True if anything changed.
	 */
	public boolean cleanupScriptedParameters() {
		// The flag becomes true only when a non-empty field is actually cleared.
		boolean parametersModified = false;
		for (Operation operation : operations) {
			if (operation instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation configureParameters = (ConfigureParametersOperation) operation;
				if (configureParameters.userParameters != null && configureParameters.userParameters.size() > 0) {
					for (StaticParameter parameter : configureParameters.userParameters) {
						// A non-scripted parameter loses both code and library file; a scripted
						// one using a library file loses only its code; a scripted one without a
						// library file loses only the library file. Clearing writes an empty
						// string, not null.
						boolean clearScriptCode = (parameter.getParameterType() != ParameterType.SCRIPTED) || parameter.isUseLibraryFile();
						boolean clearSelectedLibraryFile = (parameter.getParameterType() != ParameterType.SCRIPTED) || !parameter.isUseLibraryFile();
						if (clearScriptCode && parameter.getScriptCode() != null && !parameter.getScriptCode().equals("")) {
							parameter.setScriptCode("");
							parametersModified = true;
						}
						if (clearSelectedLibraryFile && parameter.getLibraryFileId() != null && !parameter.getLibraryFileId().equals("")) {
							parameter.setLibraryFileId("");
							parametersModified = true;
						}

					}
				}
			}
		}
		return parametersModified;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getLastModifiedEpoch() {
		return lastModifiedEpoch;
	}

	/**
	 * A boxed Long, so null means no timestamp. fromXml fills it when missing, and saveToFile and
	 * getWorkflowModifiedSinceLastSave overwrite it with the current UTC time.
	 */
	public void setLastModifiedEpoch(Long lastModifiedEpoch) {
		this.lastModifiedEpoch = lastModifiedEpoch;
	}

	public String getProducerName() {
		return producerName;
	}

	public void setProducerName(String producerName) {
		this.producerName = producerName;
	}

	public String getProducerVersion() {
		return producerVersion;
	}

	public void setProducerVersion(String producerVersion) {
		this.producerVersion = producerVersion;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<String> getPrerequisites() {
		return prerequisites;
	}

	/**
	 * Stores the given list reference as it is.
	 */
	public void setPrerequisites(List<String> prerequisites) {
		this.prerequisites = prerequisites;
	}

	/**
	 * Returns the live list; normalize and the insert helpers edit it in place, so callers holding
	 * it see those changes.
	 */
	public List<Operation> getOperations() {
		return operations;
	}

	/**
	 * Most methods here iterate the list directly, so it is expected to be non-null; only
	 * getPercentageComplete and getExecutionMode check for null.
	 */
	public void setOperations(List<Operation> operations) {
		this.operations = operations;
	}

	public ExecutionMode getExplicitExecutionMode() {
		return explicitExecutionMode;
	}

	/**
	 * A null mode is accepted; getExecutionMode treats it like AUTODETECT, and fromXml replaces it
	 * on load.
	 */
	public void setExplicitExecutionMode(ExecutionMode explicitExecutionMode) {
		this.explicitExecutionMode = explicitExecutionMode;
	}

	/**
	 * Varargs functional interface, so the logging lambda in normalize can take an index, an
	 * offset, a message and an optional flag in one call.
	 */
	private interface MultiConsumer {
		void accept(Object... args);
	}
}
