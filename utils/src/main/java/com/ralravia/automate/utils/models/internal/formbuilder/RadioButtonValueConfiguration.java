/*
 * Builds the configuration for one radio button option from a RadioButtonValue annotation, then
 * fills the gaps from the owning field. The annotation constructor sets the label and any
 * per-option visibility and enable conditions. update must then be called with the field's
 * FieldConfiguration. It always copies the name, type, component type and natural order, and takes
 * the order and conditions from the field only where the option has none of its own.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

public class RadioButtonValueConfiguration extends ComponentConfiguration {
    private String type;
    private ComponentConfiguration componentConfiguration;

    public RadioButtonValueConfiguration() {
    }

    public RadioButtonValueConfiguration(RadioButtonValue radioButtonValue) {
        // An empty label falls back to the option's value, so label "" with value "yes" displays
        // "yes".
        if (!radioButtonValue.label().isEmpty()) {
            setLabel(radioButtonValue.label());
        } else {
            setLabel(radioButtonValue.value());
        }

        setVisibleOn(buildOnValuesMap(radioButtonValue.visibleOn()));
        // The operator is stored only when a condition map was built. A null map lets update later
        // take both the map and the operator from the field.
        if (getVisibleOn() != null) {
            setVisibleOnOperator(radioButtonValue.visibleOnOperator());
        }

        setEnableOn(buildOnValuesMap(radioButtonValue.enableOn()));
        if (getEnableOn() != null) {
            setEnableOnOperator(radioButtonValue.enableOnOperator());
        }
    }

    public void update(FieldConfiguration fieldConfiguration) {
        setName(fieldConfiguration.getName());
        setType(fieldConfiguration.getType());
        setComponentType(fieldConfiguration.getComponentType());
        setNaturalOrder(fieldConfiguration.getNaturalOrder());

        if (getOrder() == null) {
            setOrder(fieldConfiguration.getOrder());
        }

        if (getVisibleOn() == null) {
            setVisibleOn(fieldConfiguration.getVisibleOn());
            setVisibleOnOperator(fieldConfiguration.getVisibleOnOperator());
        }

        if (getEnableOn() == null) {
            setEnableOn(fieldConfiguration.getEnableOn());
            setEnableOnOperator(fieldConfiguration.getEnableOnOperator());
        }
    }

    /**
     * When this option has no sort order of its own, the sort order of the wrapped component
     * configuration is used, if one is set.
     */
    @Override
    public Integer getSortOrder() {
        Integer sortOrder = super.getSortOrder();
        if (sortOrder == null && componentConfiguration != null) {
            return componentConfiguration.getSortOrder();
        }
        return sortOrder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ComponentConfiguration getComponentConfiguration() {
        return componentConfiguration;
    }

    public void setComponentConfiguration(ComponentConfiguration componentConfiguration) {
        this.componentConfiguration = componentConfiguration;
    }
}
