/*
 * Holds a radio-button group's settings for the client form. The annotation constructor copies the
 * name, type, label and the visibility and enablement rules from a FormFieldRadioButtonGroup.
 * FormFieldProcessor then attaches the radio button field and the per-value configurations.
 * getSortOrder places the whole group by its radio button field, or else by the smallest order
 * among the group and its values.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.LinkedHashMap;

public class FieldRadioButtonGroupConfiguration extends FieldGroupConfiguration {
	private FieldConfiguration radioButtonConfiguration;
	private LinkedHashMap<String, RadioButtonValueConfiguration> valueConfigurations;

	public FieldRadioButtonGroupConfiguration() {
		super();
	}

	public FieldRadioButtonGroupConfiguration(FormFieldRadioButtonGroup radioButtonGroup) {
		super();

		// Only this constructor allocates the map; the no-argument one leaves it null, and
		// getSortOrder allows for that.
		this.valueConfigurations = new LinkedHashMap<>();

		this.setName(radioButtonGroup.name());

		this.setComponentType(radioButtonGroup.componentType());
		// Any type other than the two group kinds falls back to RADIO_BUTTON_GROUP, so
		// FormFieldProcessor always takes one of its two branches for the group.
		if (this.getComponentType() != FieldComponentType.RADIO_BUTTON_GROUP &&
				this.getComponentType() != FieldComponentType.RADIO_BUTTON_CHECKBOX_GROUP) {
			this.setComponentType(FieldComponentType.RADIO_BUTTON_GROUP);
		}

		this.setStyled(radioButtonGroup.styled());
		if (!radioButtonGroup.label().isEmpty()) {
			this.setLabel(radioButtonGroup.label());
		}
		this.setPositionedLabel(new PositionedLabel(radioButtonGroup.positionLabel()));

		this.setVisibleOn(buildOnValuesMap(radioButtonGroup.visibleOn()));
		// The operator is copied only when a visibility map was built; the enablement rules below
		// follow the same pattern.
		if (this.getVisibleOn() != null) {
			this.setVisibleOnOperator(radioButtonGroup.visibleOnOperator());
		}
		this.setEnableOn(buildOnValuesMap(radioButtonGroup.enableOn()));
		if (this.getEnableOn() != null) {
			this.setEnableOnOperator(radioButtonGroup.enableOnOperator());
		}
	}

	@Override
	public Integer getSortOrder() {
		if (this.radioButtonConfiguration != null) {
			return this.radioButtonConfiguration.getSortOrder();
		}

		Integer sortOrder = super.getSortOrder();

		if (this.valueConfigurations != null) {
			for (ComponentConfiguration componentConfiguration : this.valueConfigurations.values()) {
				Integer order = componentConfiguration.getSortOrder();
				// A null value order never replaces an order already found, but a null start takes
				// the first value's order. For example, own null with values null then 4 gives 4,
				// and own 5 with a value of 3 gives 3.
				if (sortOrder == null || (order != null && order.compareTo(sortOrder) < 0)) {
					sortOrder = order;
				}
			}
		}

		return sortOrder;
	}

	public FieldConfiguration getRadioButtonConfiguration() {
		return radioButtonConfiguration;
	}

	public void setRadioButtonConfiguration(FieldConfiguration radioButtonConfiguration) {
		this.radioButtonConfiguration = radioButtonConfiguration;
	}

	public LinkedHashMap<String, RadioButtonValueConfiguration> getValueConfigurations() {
		return valueConfigurations;
	}

	public void setValueConfigurations(LinkedHashMap<String, RadioButtonValueConfiguration> valueConfigurations) {
		this.valueConfigurations = valueConfigurations;
	}
}
