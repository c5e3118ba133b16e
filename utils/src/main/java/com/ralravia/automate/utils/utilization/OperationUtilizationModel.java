package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;

/**
 * Utilization of one operation as an engine hands it to its server: the operation, the mime types
 * it saw and the case or workspace it worked on.
 */
public class OperationUtilizationModel implements Serializable {

	/**
	 * There is no equals or hashCode here, so two models with the same utilizationId stay distinct
	 * in sets and maps.
	 */
	private String utilizationId;
	private Operation operation;
	private List<MimeType> mimeTypes;
	private NuixCase nuixCase;
	private RelativityWorkspace relativityWorkspace;

	public String getUtilizationId() {
		return utilizationId;
	}

	public void setUtilizationId(String utilizationId) {
		this.utilizationId = utilizationId;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public List<MimeType> getMimeTypes() {
		return mimeTypes;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through this model.
	 */
	public void setMimeTypes(List<MimeType> mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	public NuixCase getNuixCase() {
		return nuixCase;
	}

	public void setNuixCase(NuixCase nuixCase) {
		this.nuixCase = nuixCase;
	}

	public RelativityWorkspace getRelativityWorkspace() {
		return relativityWorkspace;
	}

	public void setRelativityWorkspace(RelativityWorkspace relativityWorkspace) {
		this.relativityWorkspace = relativityWorkspace;
	}

}
