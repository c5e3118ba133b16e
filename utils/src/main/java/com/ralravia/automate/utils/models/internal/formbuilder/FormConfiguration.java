package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Form that the client builds for a class: its components, and a template holding the default
 * value of each field by name. For operations it also lists their parameters, helpers and tags.
 */
public class FormConfiguration {
    /**
     * Starts as an empty list rather than null, so callers can add components straight away.
     */
    private List<ComponentConfiguration> componentConfigurations = new ArrayList<>();
    /**
     * LinkedHashMap keeps entries in insertion order, so the template follows the order the fields
     * were put.
     */
    private Map<String, Object> template = new LinkedHashMap<>();
    /**
     * These three stay null unless a caller sets them; getClassFormConfiguration never fills them.
     */
    private List<OperationParameterConfiguration> operationParameters;
    private List<OperationHelperConfiguration> operationHelpers;
    private Map<String, Set<String>> tags;

    public List<ComponentConfiguration> getComponentConfigurations() {
        return componentConfigurations;
    }

    public void setComponentConfigurations(List<ComponentConfiguration> componentConfigurations) {
        this.componentConfigurations = componentConfigurations;
    }

    public Map<String, Object> getTemplate() {
        return template;
    }

    public void setTemplate(Map<String, Object> template) {
        this.template = template;
    }

    public List<OperationParameterConfiguration> getOperationParameters() {
        return operationParameters;
    }

    public void setOperationParameters(List<OperationParameterConfiguration> operationParameters) {
        this.operationParameters = operationParameters;
    }

    public List<OperationHelperConfiguration> getOperationHelpers() {
        return operationHelpers;
    }

    public void setOperationHelpers(List<OperationHelperConfiguration> operationHelpers) {
        this.operationHelpers = operationHelpers;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public void setTags(Map<String, Set<String>> tags) {
        this.tags = tags;
    }
}
