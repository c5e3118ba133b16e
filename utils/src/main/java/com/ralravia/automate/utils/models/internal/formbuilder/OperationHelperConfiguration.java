package com.ralravia.automate.utils.models.internal.formbuilder;

/**
 * A helper message shown for an operation, with the name of its icon.
 */
public class OperationHelperConfiguration {
    private String label;
    private String icon;

    /**
     * The icon is a plain name string here, unlike HelperValues, which holds a
     * FormFieldHelperIconType.
     */
    public OperationHelperConfiguration(String label, String icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
