/*
 * Container component for groups and rows, built from either a group or a row descriptor, which
 * sets the type to GROUP or ROW and starts an empty child list. addChild attaches children and
 * records the container's name as each child's group. getSortOrder ranks the container by the
 * smallest order found on itself or any child, recursing through nested containers, so a container
 * appears where its earliest member would.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.ArrayList;

public class FieldGroupConfiguration extends ComponentConfiguration {
    /**
     * Whether to style the component with a background color
     * The default value is false
     */
    private boolean styled;

    /**
     * Only set for rows, and only from a positive descriptor value; otherwise it stays null.
     */
    private Integer numberOfColumns;

    public FieldGroupConfiguration() {
    }

    public FieldGroupConfiguration(FormFieldGroup formFieldGroup) {
        setName(formFieldGroup.name());
        setComponentType(FieldComponentType.GROUP);
        setComponentConfigurations(new ArrayList<>());

        this.styled = formFieldGroup.styled();

        if (formFieldGroup.label().isEmpty()) {
            setLabel(formFieldGroup.name());
        } else {
            setLabel(formFieldGroup.label());
        }
        setPositionedLabel(new PositionedLabel(formFieldGroup.positionLabel()));

        setVisibleOn(buildOnValuesMap(formFieldGroup.visibleOn()));
        if (getVisibleOn() != null) {
            setVisibleOnOperator(formFieldGroup.visibleOnOperator());
        }

        setEnableOn(buildOnValuesMap(formFieldGroup.enableOn()));
        if (getEnableOn() != null) {
            setEnableOnOperator(formFieldGroup.enableOnOperator());
        }
    }

    public FieldGroupConfiguration(FormFieldRow formFieldRow) {
        setName(formFieldRow.name());
        setComponentType(FieldComponentType.ROW);
        setComponentConfigurations(new ArrayList<>());

        // Zero or a negative count leaves numberOfColumns null.
        if (formFieldRow.numberOfColumns() > 0) {
            numberOfColumns = formFieldRow.numberOfColumns();
        }

        if (formFieldRow.label().isEmpty()) {
            setLabel(formFieldRow.name());
        }
        else {
            setLabel(formFieldRow.label());
        }

        setVisibleOn(buildOnValuesMap(formFieldRow.visibleOn()));
        if (getVisibleOn() != null) {
            setVisibleOnOperator(formFieldRow.visibleOnOperator());
        }

        setEnableOn(buildOnValuesMap(formFieldRow.enableOn()));
        if (getEnableOn() != null) {
            setEnableOnOperator(formFieldRow.enableOnOperator());
        }
    }

    /**
     * Starts from the container's own explicit order, not naturalOrder, and keeps the smallest
     * child sort order. Once a value is held, null children are ignored. With own order 4 and
     * children 7 and 1, the result is 1. With no own order and children null, 5, null and 2, the
     * first null is taken, 5 replaces it, the second null is skipped, and 2 ends the scan.
     */
    @Override
    public Integer getSortOrder() {
        // We assign the minimum (most important) sort order among ourselves and all contained items
        Integer sortOrder = getOrder();
        if (getComponentConfigurations() != null) {
            for (ComponentConfiguration componentConfiguration : getComponentConfigurations()) {
                Integer order = componentConfiguration.getSortOrder();
                if (sortOrder != null && (order == null || order.compareTo(sortOrder) >= 0)) {
                    continue;
                }

                sortOrder = order;
            }
        }

        return sortOrder;
    }

    /**
     * Needs the child list created by one of the descriptor constructors; the no-argument
     * constructor leaves it null. The container's name is cast to String to become the child's
     * group.
     */
    public void addChild(ComponentConfiguration childConfiguration) {
        childConfiguration.setGroup((String) getName());
        getComponentConfigurations().add(childConfiguration);

        // Inside a row, every child except a checkbox loses its label.
        if (getComponentType() == FieldComponentType.ROW && childConfiguration.getComponentType() != FieldComponentType.CHECKBOX) {
            childConfiguration.setLabel(null);
        }
    }

    public boolean getStyled() {
        return styled;
    }

    public void setStyled(boolean styled) {
        this.styled = styled;
    }

    public Integer getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNumberOfColumns(Integer numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }
}
