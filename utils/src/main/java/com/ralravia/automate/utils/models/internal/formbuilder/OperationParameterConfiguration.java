package com.ralravia.automate.utils.models.internal.formbuilder;

/**
 * A parameter that an operation offers, with the label shown for it.
 */
public class OperationParameterConfiguration {
    private String label;
    private String parameter;

    /**
     * The label is the text shown, and parameter names the parameter itself. Both are stored as
     * given, null included.
     */
    public OperationParameterConfiguration(String label, String parameter) {
        this.label = label;
        this.parameter = parameter;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
