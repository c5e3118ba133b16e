/*
 * Records one object's permission state for a report row. It pairs the object's presence and
 * security-override flag in a template with the same facts for a target, plus the action taken and
 * any exception text. The two populating constructors cover the template-side case and the
 * target-only case. Each writes -1 as the object id of the missing side and false for that side's
 * presence and override flags. The no-argument constructor leaves fields unset for the setters to
 * fill.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

public class OverwrittenPermissionRow {
	private Long typeId;
	private String typeName;
	private Long templateObjectId;
	private Long targetObjectId;
	private String objectName;
	private boolean presentInTemplate;
	private boolean templateOverridesSecurity;
	private boolean presentInTarget;
	private boolean targetOverridesSecurity;
	private OverwrittenPermissionRowAction action;
	/**
	 * Error text for this row, kept as a plain string; the constructors store whatever is passed,
	 * null included.
	 */
	private String exception;

	/**
	 * Builds a row for an object found in the template; targetObject may be null when the target
	 * has no counterpart, while type and templateObject are read directly and must not be null.
	 */
	public OverwrittenPermissionRow(OverwrittenPermissionTypeResult type, ItemLevelPermissionObject templateObject, ItemLevelPermissionInfo targetObject, OverwrittenPermissionRowAction action, String exception){
		this.typeId=type.getTypeId();
		this.typeName=type.getTypeName();
		this.objectName=templateObject.getName();
		this.templateObjectId=templateObject.getArtifactId();
		this.presentInTemplate=true;
		// A template object counts as overriding security only when its group permissions value is
		// non-null.
		this.templateOverridesSecurity=templateObject.getGroupPermissions() != null;
		this.action=action;

		// Without a target object, its id becomes -1 and both target flags become false, so a
		// missing target shows through presentInTarget or the -1 id.
		if(targetObject!=null){
			this.targetObjectId=targetObject.getArtifactId();
			this.presentInTarget=true;
			this.targetOverridesSecurity=targetObject.isOverridePermissions();
		}
		else{
			this.targetObjectId=(long)-1;
			this.presentInTarget=false;
			this.targetOverridesSecurity=false;
		}

		this.exception=exception;
	}

	/**
	 * Builds a row for an object that exists only in the target, filling the template side with
	 * the same -1 and false markers the first constructor uses for a missing target; targetObject
	 * is read directly here and must not be null.
	 */
	public OverwrittenPermissionRow(OverwrittenPermissionTypeResult type, ItemLevelPermissionInfo targetObject, OverwrittenPermissionRowAction action, String exception){
		this.typeId=type.getTypeId();
		this.typeName=type.getTypeName();
		this.action=action;
		this.objectName=targetObject.getName();
		this.targetObjectId=targetObject.getArtifactId();
		this.presentInTarget=true;
		this.targetOverridesSecurity=targetObject.isOverridePermissions();
		this.templateObjectId=(long)-1;
		this.presentInTemplate=false;
		this.templateOverridesSecurity=false;
		this.exception=exception;
	}

	/**
	 * Leaves every field at its Java default, null for references and false for booleans, for
	 * callers that fill the row through setters.
	 */
	public OverwrittenPermissionRow(){}

	public Long getTypeId() {
		return typeId;
	}
	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public Long getTemplateObjectId() { return templateObjectId; }
	public void setTemplateObjectId(Long templateObjectId) { this.templateObjectId = templateObjectId; }
	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public boolean isPresentInTemplate() {
		return presentInTemplate;
	}
	public void setPresentInTemplate(boolean presentInTemplate) {
		this.presentInTemplate = presentInTemplate;
	}
	public boolean isPresentInTarget() {
		return presentInTarget;
	}
	public void setPresentInTarget(boolean presentInTarget) {
		this.presentInTarget = presentInTarget;
	}
	public OverwrittenPermissionRowAction getAction() {
		return action;
	}
	public void setAction(OverwrittenPermissionRowAction action) {
		this.action = action;
	}

	public Long getTargetObjectId() { return targetObjectId; }
	public void setTargetObjectId(Long targetObjectId) { this.targetObjectId = targetObjectId; }

	public boolean isTemplateOverridesSecurity() { return templateOverridesSecurity; }
	public void setTemplateOverridesSecurity(boolean templateOverridesSecurity) { this.templateOverridesSecurity = templateOverridesSecurity; }

	public boolean isTargetOverridesSecurity() { return targetOverridesSecurity; }
	public void setTargetOverridesSecurity(boolean targetOverridesSecurity) { this.targetOverridesSecurity = targetOverridesSecurity; }

	public String getException() { return exception; }
	public void setException(String exception) { this.exception = exception; }
}
