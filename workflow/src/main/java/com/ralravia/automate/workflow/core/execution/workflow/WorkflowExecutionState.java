/*
 * Captures a running workflow execution as plain fields so it can be stored and later restored.
 * The constructor copies the progress fields and the execution context's parallel and broker
 * settings. It then rebuilds the custom and built-in parameters as name/value StaticParameters.
 * Any parameter whose effective type is masked or protected gets a replaced value: with
 * encryptParameters it becomes the user Encryptor's ciphertext of the protected value, otherwise
 * Parameter.MASKED_VALUE. The same replacement is applied to each ConfigureParametersOperation's
 * parameters and to the parameters inside its serialized original state.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class WorkflowExecutionState {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionState.class);
	private String workflowName;
	private String executionLog;
	/**
	 * Taken from the execution's workflow execution position when the snapshot is built.
	 */
	private int executionPosition;
	private List<OperationExecutionState> operationExecutionStates;
	private Set<String> caseFolders;
	/**
	 * Set from whether a case was open before pausing; it has no setter, so it is only filled by
	 * the snapshot constructor.
	 */
	private boolean caseOpened;
	/**
	 * Name/value copies of the context's custom parameters, one entry per source parameter that
	 * raised no unchecked exception.
	 */
	private List<StaticParameter> executionCustomParameters;
	private List<StaticParameter> executionBuiltInparameters;
	private long startEpoch;

	/**
	 * Public copies of the execution context's parallel and broker worker settings, assigned one
	 * to one in the snapshot constructor.
	 */
	public boolean workflowParallelSettings;
	public int workflowLocalWorkersCount;
	public int workflowLocalWorkersMemoryMb;
	public String workflowLocalWorkersTempFolder;
	public int workflowBrokerWorkersCount;
	public String workflowBrokerIp;
	public int workflowBrokerPort;

	/**
	 * Leaves every field at Java's default value, so a caller must fill the state through the
	 * setters and public fields.
	 */
	public WorkflowExecutionState() { }

	public boolean getCaseOpened() {
		return caseOpened;
	}

	
	/**
	 * Defaults to encrypting masked and protected values rather than replacing them with the mask.
	 */
	public WorkflowExecutionState(WorkflowExecution workflowExecution) {
		this(workflowExecution, true);
	}
	
	/**
	 * Builds the snapshot in three passes: scalar fields, then the custom and built-in parameter
	 * lists, then one state per operation with masking of ConfigureParametersOperation parameters.
	 */
	public WorkflowExecutionState(WorkflowExecution workflowExecution, boolean encryptParameters ) {
		super();
		startEpoch = workflowExecution.getStartEpoch();
		executionLog = workflowExecution.getExecutionLog();
		executionPosition = workflowExecution.getWorkflowExecutionPosition();
		workflowName = workflowExecution.getWorkflow().getName();
		caseFolders = workflowExecution.getCaseFolders();
		caseOpened = workflowExecution.getCaseOpenedBeforePausing();
		workflowParallelSettings = workflowExecution.getExecutionContext().workflowParallelSettings;
		workflowLocalWorkersCount = workflowExecution.getExecutionContext().workflowLocalWorkersCount;
		workflowLocalWorkersMemoryMb = workflowExecution.getExecutionContext().workflowLocalWorkersMemoryMb;
		workflowLocalWorkersTempFolder = workflowExecution.getExecutionContext().workflowLocalWorkersTempFolder;
		workflowBrokerWorkersCount = workflowExecution.getExecutionContext().workflowBrokerWorkersCount;
		workflowBrokerIp = workflowExecution.getExecutionContext().workflowBrokerIp;
		workflowBrokerPort = workflowExecution.getExecutionContext().workflowBrokerPort;


		executionCustomParameters = new ArrayList<StaticParameter>();
		// Fetched once for all passes; it is only called in the branches where encryptParameters
		// is true.
		Encryptor encryptor = Encryptor.getUserInstance();
		for(Parameter parameter : workflowExecution.getExecutionContext().getExecutionCustomParameters().getParameters()) {
			try {
				// For any type other than masked or protected, this plain value is what gets
				// stored.
				String parameterValue = parameter.getValue();
				// When the parameter is a Protected String / Masked String and encrypted parameters is true
				// then we encrypt the value on serialization.
				if( parameter.isEffectiveTypeMaskedOrProtected()) {
					if( encryptParameters ) {
						// The protected value, not getValue's result, is the input to encryption.
						parameterValue = encryptor.encrypt(parameter.getProtectedValue());
					} else {
						parameterValue = Parameter.MASKED_VALUE;
					}
				}

				executionCustomParameters.add(new StaticParameter(parameter.getName(), parameterValue));
			} catch (ParameterException e) {
				LOGGER.error("Cannot serialize parameter " + parameter.getName());
				executionCustomParameters.add(new StaticParameter(parameter.getName(),null));
			} catch (IOException e) {
				LOGGER.error("Cannot encrypt parameter " + parameter.getName());
				executionCustomParameters.add(new StaticParameter(parameter.getName(),null));
			}

		}

		executionBuiltInparameters = new ArrayList<StaticParameter>();
		for(Parameter parameter : workflowExecution.getExecutionContext().getExecutionBuiltInParameters().getParameters()) {
			// Only parameters whose runtime class is exactly StaticParameter are copied.
			// Subclasses and other Parameter types are skipped with no placeholder, so this list
			// can be shorter than the source.
			if(parameter.getClass().equals(StaticParameter.class)) {
				try {
					String parameterValue = parameter.getValue();
					// When the parameter is a Protected String / Masked String and encrypted parameters is true
					// then we encrypt the value on serialization.
					if( parameter.isEffectiveTypeMaskedOrProtected()) {
						if( encryptParameters ) {
							parameterValue = encryptor.encrypt(parameter.getProtectedValue());
						} else {
							parameterValue = Parameter.MASKED_VALUE;
						}
					}
					
					executionBuiltInparameters.add(new StaticParameter(parameter.getName(), parameterValue));

				} catch (ParameterException e) {
					LOGGER.error("Cannot serialize parameter " + parameter.getName());
					executionBuiltInparameters.add(new StaticParameter(parameter.getName(),null));
				} catch (IOException e) {
					LOGGER.error("Cannot encrypt parameter " + parameter.getName());
					executionBuiltInparameters.add(new StaticParameter(parameter.getName(),null));
				}
				
			}
		}

		// One state per workflow operation, in the workflow's operation order.
		operationExecutionStates = new ArrayList<OperationExecutionState>();
		for(Operation operation : workflowExecution.getWorkflow().getOperations()){
			operationExecutionStates.add(new OperationExecutionState(operation));
		}

		// Only ConfigureParametersOperation instances are touched here. Their values are
		// overwritten through setValue on the object returned by getOperation, not on a separate
		// list.
		for( OperationExecutionState operationExecutionState : operationExecutionStates) {
			Operation operation = operationExecutionState.getOperation();
			if( operation instanceof ConfigureParametersOperation) {
				ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
				for (StaticParameter parameter: configureParametersOperation.staticParameters) {
					
					try {
						// When the parameter is a Protected String / Masked String and encrypted parameters is true
						// then we encrypt the value on serialization.
						if( parameter.isEffectiveTypeMaskedOrProtected()) {
							if( encryptParameters ) {
								parameter.setValue( encryptor.encrypt(parameter.getProtectedValue()));
							} else {
								parameter.setValue(Parameter.MASKED_VALUE);
							}
						}
					} catch (IOException e) {
						LOGGER.error("Cannot encrypt parameter " + parameter.getName());
						// On an encryption failure the value is cleared to null so the protected
						// value is not stored as is.
						parameter.setValue(null);
					}
				}

				// User parameters get exactly the same treatment as static ones.
				for (StaticParameter parameter: configureParametersOperation.userParameters) {
					try {
						// When the parameter is a Protected String / Masked String and encrypted parameters is true
						// then we encrypt the value on serialization.
						if( parameter.isEffectiveTypeMaskedOrProtected()) {
							if( encryptParameters ) {
								parameter.setValue( encryptor.encrypt(parameter.getProtectedValue()));
							} else {
								parameter.setValue(Parameter.MASKED_VALUE);
							}
						}
					} catch (IOException e) {
						LOGGER.error("Cannot encrypt parameter " + parameter.getName());
						parameter.setValue(null);
					}
				}

				// The original state is a serialized ConfigureParametersOperation. It is
				// deserialized, its parameters are masked or encrypted like the live ones, and the
				// result is serialized back.
				String originalState = configureParametersOperation.getOriginalState();
				if( originalState != null) {
					try {
						// A serialized state that is not a ConfigureParametersOperation makes this
						// cast throw an unchecked exception, which the IOException handler below
						// does not catch.
						ConfigureParametersOperation originalStateOperation = (ConfigureParametersOperation) SerializerFactory.getSerializer().deserialize(originalState);

						for (StaticParameter parameter: originalStateOperation.staticParameters) {
							try {
								// When the parameter is a Protected String / Masked String and encrypted parameters is true
								// then we encrypt the value on serialization.
								if( parameter.isEffectiveTypeMaskedOrProtected()) {
									if( encryptParameters ) {
										parameter.setValue( encryptor.encrypt(parameter.getProtectedValue()));
									} else {
										parameter.setValue(Parameter.MASKED_VALUE);
									}
								}
							} catch (IOException e) {
								LOGGER.error("Cannot encrypt parameter " + parameter.getName());
								parameter.setValue(null);
							}
						}

						for (StaticParameter parameter: originalStateOperation.userParameters) {
							try {
								// When the parameter is a Protected String / Masked String and encrypted parameters is true
								// then we encrypt the value on serialization.
								if( parameter.isEffectiveTypeMaskedOrProtected()) {
									if( encryptParameters ) {
										parameter.setValue( encryptor.encrypt(parameter.getProtectedValue()));
									} else {
										parameter.setValue(Parameter.MASKED_VALUE);
									}
								}
							} catch (IOException e) {
								LOGGER.error("Cannot encrypt parameter " + parameter.getName());
								parameter.setValue(null);
							}
						}

						// Only a successful re-serialization reaches the two setters. For example,
						// with encryptParameters false, a protected entry in the stored text now
						// reads as the mask.
						originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);

						// The rewritten text is stored on both the state and the operation so the
						// two stay consistent.
						operationExecutionState.setOriginalState(originalState);
						operation.setOriginalState(originalState);

					} catch (IOException e) {
						LOGGER.error("Cannot serialize original state", e);
					}
				}
			}
		}	
	}


	/**
	 * Contains only the built-in parameters that passed the exact StaticParameter class check in
	 * the constructor.
	 */
	public List<StaticParameter> getExecutionBuiltInparameters() {
		return executionBuiltInparameters;
	}


	public void setExecutionBuiltInparameters(List<StaticParameter> executionBuiltInparameters) {
		this.executionBuiltInparameters = executionBuiltInparameters;
	}

	/**
	 * Returns the field itself, so changes to the returned set change this state.
	 */
	public Set<String> getCaseFolders() {
		return caseFolders;
	}

	public void setCaseFolders(Set<String> caseFolders) {
		this.caseFolders = caseFolders;
	}

	public List<StaticParameter> getExecutionCustomParameters() {
		return executionCustomParameters;
	}

	public void setExecutionCustomParameters(List<StaticParameter> executionCustomParameters) {
		this.executionCustomParameters = executionCustomParameters;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getExecutionLog() {
		return executionLog;
	}

	public void setExecutionLog(String executionLog) {
		this.executionLog = executionLog;
	}

	/**
	 * Restores where the execution resumes; the value is stored as given without range checks.
	 */
	public int getExecutionPosition() {
		return executionPosition;
	}

	public void setExecutionPosition(int executionPosition) {
		this.executionPosition = executionPosition;
	}

	public List<OperationExecutionState> getOperationExecutionStates() {
		return operationExecutionStates;
	}

	public void setOperationExecutionStates(List<OperationExecutionState> operationExecutionStates) {
		this.operationExecutionStates = operationExecutionStates;
	}

	/**
	 * Copied from the execution's start epoch; the setter accepts any long.
	 */
	public long getStartEpoch() {
		return startEpoch;
	}

	public void setStartEpoch(long startEpoch) {
		this.startEpoch = startEpoch;
	}

}
