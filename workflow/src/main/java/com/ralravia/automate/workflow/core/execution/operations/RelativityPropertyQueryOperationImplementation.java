/*
 * Runs the property query on a background thread. The workspace id is taken from
 * "{relativity_workspace_id}" before the thread starts. The thread then fetches each configured
 * property through the REST client and publishes each non-null value as a custom parameter under
 * the row's parameter name. A failure on one row is recorded and the loop moves on; once the loop
 * ends, all failures are combined into a single NotFoundException. Progress is stageCount divided
 * by stageSize: the worker thread writes both and the progress methods read them. The nested
 * WorkspaceProperty maps field records whose JSON keys contain spaces.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.ApiField;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

public class RelativityPropertyQueryOperationImplementation extends RelativityPropertyQueryOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityPropertyQueryOperation.class);
	/**
	 * These counters are transient, so they stay out of the serialized operation state.
	 */
	private transient int stageCount = 0;
	private transient int stageSize = 0;
	
	@Override
	protected void startTriggered() throws Exception {
		// This is evaluated on the calling thread, so the workspace id is fixed at the moment the
		// operation is triggered.
		final String relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		
		startTriggerThread = new Thread(() -> {
			try {
				// The client is set up inside the thread, so a failure here reaches the catch
				// below and puts the operation in the ERROR state.
				initializeRelativityClient(true);
				
				// Until this assignment runs, getPercentageComplete reports its placeholder value.
				stageSize = parametersToProperties.size();
				
				addExecutionLog(iu.getFormattedString("RelativityPropertyQuery.Log.QueryingProperties", stageSize));
				
				Map<String,Exception> propertyErrors = new HashMap<>();
				for (Object[] parametersToProperty : parametersToProperties) {
					// A stop is checked before each row, so a request already in flight still
					// completes. On stop, the method returns without raising any errors collected
					// so far.
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					// The counter rises before the request, so a row counts toward progress once
					// it starts. With 4 rows, progress is 0.25 during the first request.
					stageCount++;
					
					// A row that does not hold strings throws ClassCastException here. That
					// exception ends the whole run through the outer catch.
					String parameterName = (String)parametersToProperty[0];
					String propertyName = (String)parametersToProperty[1];

					String relativityPropertyValue;
					
					try {
						// A non-null value becomes a tracked StaticParameter, and continue skips
						// the null-error entry below.
						relativityPropertyValue = relativityRestClient.getProperty(propertyName, relativityWorkspaceId);
						if(relativityPropertyValue != null) {
							StaticParameter parameter = new StaticParameter(parameterName, relativityPropertyValue);
							trackParameter(parameter);
							executionContext.getExecutionCustomParameters().put(parameter);
							continue;
						}

						// The map is keyed by property name, so a later row with the same property
						// name replaces an earlier error.
						propertyErrors.put(propertyName, new RuntimeException("Property value returned null"));
					} catch (IOException e) {
						// Only IOException is collected per row; any other exception escapes to
						// the outer catch and ends the run.
						propertyErrors.put(propertyName, e);
					}
				}

				// Each entry is formatted as the property name, a newline, the exception text, a
				// comma and its localized message. Entries are separated by blank lines and appear
				// in HashMap order, not row order.
				if (propertyErrors.size() > 0) {
					String errorsLog = propertyErrors.keySet().stream()
							.map(key -> {
								Exception propertyError = propertyErrors.get(key);
								return key + ",\n" + propertyError + ", " + propertyError.getLocalizedMessage();
							}).collect(Collectors.joining("\n\n"));
					// The exception is thrown inside the thread, so the outer catch records it as
					// the operation's exception and trackFinished is skipped. Parameters already
					// published for successful rows remain set.
					throw new NotFoundException(iu.getFormattedString("RelativityPropertyQuery.Error.CouldNotFindProperties", errorsLog));
				}

				trackFinished();
			}
			catch(Throwable e) {
				// Catching Throwable keeps any failure on this thread from passing unrecorded; it
				// always ends in the ERROR state.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		// Before the worker sets stageSize, this returns a tiny non-zero value instead of dividing
		// by zero.
		if(stageSize == 0) return 0.0001;//If we haven't started, just use this as a flag to indicate we are sort of not done 
		// For example, 3 started rows out of 4 gives 0.75.
		return (double)stageCount/(double)stageSize;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// A NaN value yields no percentage, and because the label is added only to a non-empty
		// result, no label either. A value of 0.5 gives "50.00% / " followed by the localized
		// label.
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete*100);
		}
		if(result.length() > 0){
			result += " / " + iu.getString("RelativityPropertyQuery.Progress.QueryingProperty");
		}
		return result;
	}

	/**
	 * Describes a workspace field record with keys such as "Field Type" and "Artifact ID". Jackson
	 * ignores unknown keys for this type.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WorkspaceProperty {
		private String name;
		private String type;
		private String guids;
		private long artifactId;
		private String relativityTextIdentifier;
		private long length;
		private List<ApiField> apiFields;

		public String getName() {
			return name;
		}

		@SerializedName("Name")
		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		@SerializedName("Field Type")
		public void setType(String type) {
			this.type = type;
		}

		public String getGuids() {
			return guids;
		}

		@SerializedName("Field Guids")
		public void setGuids(String guids) {
			this.guids = guids;
		}

		public long getArtifactId() {
			return artifactId;
		}

		@SerializedName("Artifact ID")
		public void setArtifactId(long artifactId) {
			this.artifactId = artifactId;
		}

		public String getRelativityTextIdentifier() {
			return relativityTextIdentifier;
		}

		@SerializedName("Relativity Text Identifier")
		public void setRelativityTextIdentifier(String relativityTextIdentifier) {
			this.relativityTextIdentifier = relativityTextIdentifier;
		}

		public long getLength() {
			return length;
		}

		@SerializedName("Length")
		public void setLength(long length) {
			this.length = length;
		}

		public List<ApiField> getApiFields() {
			return apiFields;
		}

		@SerializedName("__Fields")
		public void setApiFields(List<ApiField> apiFields) {
			this.apiFields = apiFields;
		}
	}
}
