/*
 * Abstract base holding the settings every form component shares: its name, label, group, disabled
 * flag, component type, nested child components, ordering, label position, enable and visibility
 * conditions with the operators joining them, and helpers. Subclasses fill these in their
 * constructors from descriptor objects, using buildOnValuesMap and buildHelperValues to turn
 * descriptor arrays into maps and lists. getSortOrder decides where a component sits, and
 * container subclasses override it to rank themselves by their children.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ComponentConfiguration {
    /**
     * The name of the component. For field columns, this is expected to be an Integer.
     */
    private Object name;

    /**
     * The label of the component
     */
    private String label;

    /**
     * The name of the group this component belongs to
     */
    private String group;

    /**
     * If set to true, the component is disabled.
     */
    private Boolean disabled;

    /**
     * Subclass constructors treat NULL here as "not chosen yet" and then infer a concrete type, so
     * every later step that branches on the type must run after that inference.
     */
    private FieldComponentType componentType;

    /**
     * Children of this component: groups and rows start with an empty list, while fields get
     * column configurations only for object and list kinds and otherwise leave this null.
     */
    private List<ComponentConfiguration> componentConfigurations;

    /**
     * The order in which the field appears in the form
     */
    private Integer order;

    /**
     * The natural order in which the field appears in the form
     */
    private Integer naturalOrder;

    /**
     * The label's position relative to the component
     */
    private PositionedLabel positionedLabel;

    /**
     * Keyed by the condition's field name, as taken from OnField.name(); it stays null when no
     * conditions were declared, and subclass constructors set enableOnOperator only when this is
     * non-null.
     */
    private Map<String, OnValues> enableOn;

    private BooleanOperator enableOnOperator;

    /**
     * Same null rule as enableOn: visibleOnOperator is set only alongside a non-null map.
     */
    private Map<String, OnValues> visibleOn;

    private BooleanOperator visibleOnOperator;

    /**
     * The helpers for the field
     */
    private List<HelperValues> helperValues;

    /**
     * Returns null rather than an empty map for an empty array, which is how callers decide
     * whether to record the operator. Entries with a repeated name overwrite earlier ones, so two
     * OnFields both named "a" leave a single entry built from the second.
     */
    protected static Map<String, OnValues> buildOnValuesMap(OnField[] onFields) {
        if (onFields.length == 0) {
            return null;
        }

        Map<String, OnValues> onValues = new HashMap<>();

        for (OnField onField : onFields) {
            onValues.put(onField.name(), new OnValues(onField));
        }

        return onValues;
    }

    /**
     * Also returns null for an empty array; otherwise it wraps each helper in array order.
     */
    protected static List<HelperValues> buildHelperValues(FormFieldHelper[] formFieldHelpers) {
        if (formFieldHelpers.length == 0) {
            return null;
        }

        List<HelperValues> helperValuesList = new ArrayList<>();

        for (FormFieldHelper formFieldHelper : formFieldHelpers) {
            helperValuesList.add(new HelperValues(formFieldHelper));
        }

        return helperValuesList;
    }

    /**
     * An explicit order always wins over the natural order; for example, order 1 with naturalOrder
     * 3 gives 1, and order null with naturalOrder 3 gives 3. If both are null, the result is null.
     */
    public Integer getSortOrder() {
        // order overrides the naturalOrder
        if (order != null) {
            return order;
        } else {
            return naturalOrder;
        }
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public FieldComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(FieldComponentType componentType) {
        this.componentType = componentType;
    }

    public List<ComponentConfiguration> getComponentConfigurations() {
        return componentConfigurations;
    }

    public void setComponentConfigurations(List<ComponentConfiguration> componentConfigurations) {
        this.componentConfigurations = componentConfigurations;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getNaturalOrder() {
        return naturalOrder;
    }

    public void setNaturalOrder(Integer naturalOrder) {
        this.naturalOrder = naturalOrder;
    }

    public PositionedLabel getPositionedLabel() {
        return positionedLabel;
    }

    public void setPositionedLabel(PositionedLabel positionedLabel) {
        this.positionedLabel = positionedLabel;
    }

    public Map<String, OnValues> getEnableOn() {
        return enableOn;
    }

    public void setEnableOn(Map<String, OnValues> enableOn) {
        this.enableOn = enableOn;
    }

    public BooleanOperator getEnableOnOperator() {
        return enableOnOperator;
    }

    public void setEnableOnOperator(BooleanOperator enableOnOperator) {
        this.enableOnOperator = enableOnOperator;
    }

    public Map<String, OnValues> getVisibleOn() {
        return visibleOn;
    }

    public void setVisibleOn(Map<String, OnValues> visibleOn) {
        this.visibleOn = visibleOn;
    }

    public BooleanOperator getVisibleOnOperator() {
        return visibleOnOperator;
    }

    public void setVisibleOnOperator(BooleanOperator visibleOnOperator) {
        this.visibleOnOperator = visibleOnOperator;
    }

    public List<HelperValues> getHelperValues() {
        return helperValues;
    }

    public void setHelperValues(List<HelperValues> helperValues) {
        this.helperValues = helperValues;
    }
}
