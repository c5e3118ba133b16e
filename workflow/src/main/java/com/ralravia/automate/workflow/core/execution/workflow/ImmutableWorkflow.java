package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Read-only view of a Workflow; every setter and getOperations throw, so the values are copied
 * through super setters in the constructor.
 */
public class ImmutableWorkflow extends Workflow {

    public ImmutableWorkflow(Workflow workflow) {
        super.setName(workflow.getName());
        super.setIcon(workflow.getIcon());
        // The operations list is shared with the source workflow, not copied, so later changes to
        // the source show through here.
        super.setOperations(workflow.getOperations());
        super.setDescription(workflow.getDescription());
        super.setUsage(workflow.getUsage());
        // Prerequisites are shared with the source list too; getPrerequisites only wraps them
        // read-only.
        super.setPrerequisites(workflow.getPrerequisites());
        super.setExplicitExecutionMode(workflow.getExplicitExecutionMode());
        super.setProducerName(workflow.getProducerName());
        super.setProducerVersion(workflow.getProducerVersion());
        super.setLastModifiedEpoch(workflow.getLastModifiedEpoch());
    }

    /**
     * Converts this ImmutableWorkflow to a Workflow object.
     *
     * @return A modifiable Workflow with the values of this workflow.
     */
    @Override
    public Workflow toWorkflow() {
        Workflow workflow = new Workflow();
        workflow.setName(getName());
        workflow.setIcon(getIcon());
        // super.getOperations is needed because the override throws; the list passed on is the
        // same instance, so changes to the new Workflow reach this one.
        workflow.setOperations(super.getOperations());
        workflow.setDescription(getDescription());
        workflow.setUsage(getUsage());
        // super is used to hand over the raw list instead of the read-only wrapper.
        workflow.setPrerequisites(super.getPrerequisites());
        workflow.setExplicitExecutionMode(getExplicitExecutionMode());
        workflow.setProducerName(getProducerName());
        workflow.setProducerVersion(getProducerVersion());
        workflow.setLastModifiedEpoch(getLastModifiedEpoch());

        return workflow;
    }

    /**
     * Enables consuming/using all operations in the given ImmutableWorkflow with code that
     * does not return a value.
     *
     * @param consumer Code that takes the operations list as input.
     */
    public void useReadOnlyOperations(Consumer<List<Operation>> consumer) {
        // Adapts the consumer to the function form, which returns null.
        useReadOnlyOperations(operations -> {
            consumer.accept(operations);
            return null;
        });
    }

    /**
     * Enables using the list of operations of an ImmutableWorkflow with code that does return a value.
     *
     * @param function Code that takes the operations list as an input and returns a value.
     * @param <T> Return Type.
     * @return Value returned by given code.
     */
    public <T> T useReadOnlyOperations(Function<List<Operation>, T> function) {
        // The function gets the raw list, so nothing stops it from changing operations; callers
        // are expected only to read.
        List<Operation> operations = super.getOperations();
        T result = function.apply(operations);

        return result;
    }

    /**
     * Always throws, as the workflow is immutable.
     */
    @Override
    public void setModified() {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     */
    @Override
    public void setSaved() {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     * @param name Name of the workflow.
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param description Description of the workflow.
     */
    @Override
    public void setDescription(String description) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param lastModifiedEpoch Last modified time in epoch format.
     */
    @Override
    public void setLastModifiedEpoch(Long lastModifiedEpoch) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param producerName Name of the producer that created the workflow.
     */
    @Override
    public void setProducerName(String producerName) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param producerVersion Version of the producer that created the workflow.
     */
    @Override
    public void setProducerVersion(String producerVersion) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param usage Description of how to use the workflow.
     */
    @Override
    public void setUsage(String usage) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param icon Icon name of the workflow.
     */
    @Override
    public void setIcon(String icon) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Overrides parent method to return unmodifiable list instead of a modifiable list.
     *
     * @return Unmodifiable list of prerequisites.
     */
    @Override
    public List<String> getPrerequisites() {
        return Collections.unmodifiableList(super.getPrerequisites());
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param prerequisites List of prerequisite names.
     */
    @Override
    public void setPrerequisites(List<String> prerequisites) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Throws Exception as a way to ensure users use useReadOnlyOperations to use operations instead.
     *
     * @return N/A
     */
    @Override
    public List<Operation> getOperations() {
        // Operations are reachable only through useReadOnlyOperations or toWorkflow.
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param operations List of Operations.
     */
    @Override
    public void setOperations(List<Operation> operations) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }

    /**
     * Always throws, as the workflow is immutable.
     *
     * @param explicitExecutionMode ExecutionMode of the workflow.
     */
    @Override
    public void setExplicitExecutionMode(ExecutionMode explicitExecutionMode) {
        throw new UnsupportedOperationException("Workflow is immutable and cannot be modified");
    }
}
