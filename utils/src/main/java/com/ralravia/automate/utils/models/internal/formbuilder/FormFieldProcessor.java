package com.ralravia.automate.utils.models.internal.formbuilder;

import com.ralravia.automate.utils.general.ReflectionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds client form configurations from classes annotated with FormField, FormFieldRow,
 * FormFieldGroup and FormFieldRadioButtonGroup.
 */
public class FormFieldProcessor {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(FormFieldProcessor.class);

	private DynamicValuesProducer dynamicValuesProducer;
	private boolean replaceScriptPaneWithTextArea;
	private Set<ModuleType> licensedModules;

	public FormFieldProcessor withProducer(DynamicValuesProducer dynamicValuesProducer) {
		this.dynamicValuesProducer = dynamicValuesProducer;
		return this;
	}

	/**
	 * When left null no licence checks are made and no field is disabled for its module.
	 */
	public FormFieldProcessor withLicensedModules(Set<ModuleType> modules) {
		this.licensedModules = modules;
		return this;
	}

	/**
	 * Transforms a main class that defines the form configuration via {@link FormField}
	 * <b>WARNING:</b> expects there to be an instance of the class available to initialize approximate default values of enums and their subclasses
	 * @param clazz main class that defines the form configuration via {@link FormField}
	 * @param <T> type of the main class
	 * @return form configuration that is used to build the form on the client
	 */
	public <T> FormConfiguration getClassFormConfiguration(Class<T> clazz) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building formConfiguration for class: " + clazz.getName());
		}

		FormConfiguration formConfiguration = new FormConfiguration();
		Map<String, ComponentConfiguration> componentConfigurations = new HashMap<>();

		// Takes a child out of the top-level map so it appears only under its container; a name
		// already taken or never defined throws, which rejects duplicate membership.
		Function<String, ComponentConfiguration> removeChildComponentConfiguration = child -> {
			if (!componentConfigurations.containsKey(child)) {
				throw new IllegalArgumentException("Invalid FormField configuration, child does not exist or was already used: " + child + "; class: " + clazz.getSimpleName());
			}
			return componentConfigurations.remove(child);
		};

		for (ComponentConfiguration componentConfiguration : this.getClassFieldConfigurations(clazz)) {
			// The template maps every field name to its default value and keeps entries even for
			// fields later moved into groups.
			formConfiguration.getTemplate().put((String) componentConfiguration.getName(), ((FieldConfiguration) componentConfiguration).getDefaultValue());
			componentConfigurations.put((String) componentConfiguration.getName(), componentConfiguration);
		}

		Map<String, FieldGroupConfiguration> groupConfigurations = new HashMap<>();

		FormFieldGroup[] formFieldGroups = clazz.getAnnotationsByType(FormFieldGroup.class);
		FormFieldRow[] formFieldRows = clazz.getAnnotationsByType(FormFieldRow.class);

		// All rows and groups are registered before any children are claimed, so a row or group
		// can itself be a child of another container.
		for (FormFieldRow formFieldRow : formFieldRows) {
			FieldGroupConfiguration rowConfiguration = new FieldGroupConfiguration(formFieldRow);
			componentConfigurations.put((String) rowConfiguration.getName(), rowConfiguration);
			groupConfigurations.put((String) rowConfiguration.getName(), rowConfiguration);
		}

		for (FormFieldGroup formFieldGroup : formFieldGroups) {
			FieldGroupConfiguration groupConfiguration = new FieldGroupConfiguration(formFieldGroup);
			componentConfigurations.put((String) groupConfiguration.getName(), groupConfiguration);
			groupConfigurations.put((String) groupConfiguration.getName(), groupConfiguration);
		}

		FormFieldRadioButtonGroup[] formFieldRadioButtonGroups = clazz.getAnnotationsByType(FormFieldRadioButtonGroup.class);

		for (FormFieldRadioButtonGroup radioButtonGroup : formFieldRadioButtonGroups) {
			FieldRadioButtonGroupConfiguration radioButtonGroupConfiguration = new FieldRadioButtonGroupConfiguration(radioButtonGroup);
			componentConfigurations.put((String) radioButtonGroupConfiguration.getName(), radioButtonGroupConfiguration);

			// Only the plain radio kind claims a separate radioButton field; a missing or empty
			// name there throws.
			if (radioButtonGroupConfiguration.getComponentType() == FieldComponentType.RADIO_BUTTON_GROUP) {
				FieldConfiguration radioButtonConfiguration = (FieldConfiguration) removeChildComponentConfiguration.apply(radioButtonGroup.radioButton());
				radioButtonConfiguration.setGroup((String) radioButtonGroupConfiguration.getName());
				radioButtonGroupConfiguration.setRadioButtonConfiguration(radioButtonConfiguration);
			}

			for (RadioButtonValue radioButtonValue : radioButtonGroup.values()) {
				RadioButtonValueConfiguration radioButtonValueConfiguration = new RadioButtonValueConfiguration(radioButtonValue);
				radioButtonValueConfiguration.setGroup((String) radioButtonGroupConfiguration.getName());
				radioButtonGroupConfiguration.getValueConfigurations().put(radioButtonValue.value(), radioButtonValueConfiguration);

				// In checkbox mode each value is also a field of the same name whose settings are
				// merged into the value.
				if (radioButtonGroupConfiguration.getComponentType() == FieldComponentType.RADIO_BUTTON_CHECKBOX_GROUP) {
					FieldConfiguration checkboxFieldConfiguration = (FieldConfiguration) componentConfigurations.remove(radioButtonValue.value());

					if (checkboxFieldConfiguration != null) {
						radioButtonValueConfiguration.update(checkboxFieldConfiguration);
					}
				}

				// The value's companion component is detached from the top level; an absent name
				// just leaves it null.
				ComponentConfiguration componentConfiguration = componentConfigurations.remove(radioButtonValue.component());
				radioButtonValueConfiguration.setComponentConfiguration(componentConfiguration);

				// Companion labels are dropped unless the component is a field that sets
				// keepLabel.
				if (componentConfiguration != null &&
						(!(componentConfiguration instanceof FieldConfiguration) || ((FieldConfiguration) componentConfiguration).getKeepLabel() == false)) {
					componentConfiguration.setLabel(null);
				}
			}
		}

		// Rows claim children before groups, so a name listed in both throws during the group
		// pass.
		for (FormFieldRow formFieldRow : formFieldRows) {
			FieldGroupConfiguration rowConfiguration = groupConfigurations.get(formFieldRow.name());

			for (String child : formFieldRow.children()) {
				ComponentConfiguration childConfiguration = removeChildComponentConfiguration.apply(child);
				rowConfiguration.getComponentConfigurations().add(childConfiguration);
				childConfiguration.setGroup((String) rowConfiguration.getName());

				// Checkboxes keep their label inside a row since it is their only visible text.
				if (childConfiguration.getComponentType() != FieldComponentType.CHECKBOX) {
					childConfiguration.setLabel(null);
				}
			}
		}

		for (FormFieldGroup formFieldGroup : formFieldGroups) {
			FieldGroupConfiguration groupConfiguration = groupConfigurations.get(formFieldGroup.name());

			for (String child : formFieldGroup.children()) {
				ComponentConfiguration childConfiguration = removeChildComponentConfiguration.apply(child);
				childConfiguration.setGroup((String) groupConfiguration.getName());
				groupConfiguration.getComponentConfigurations().add(childConfiguration);
			}
		}

		// What remains after all claims are the top-level components.
		formConfiguration.getComponentConfigurations().addAll(componentConfigurations.values());

		try {
			this.sortComponentConfigurations(formConfiguration.getComponentConfigurations());
		} catch (IllegalArgumentException e) {
			// Rewrapped to name the class whose configuration failed to sort.
			throw new IllegalArgumentException("Invalid Class: " + clazz.getSimpleName(), e);
		}

		return formConfiguration;
	}

	/**
	 * Transforms a class that defines the form configuration via {@link FormField}
	 * into a list of {@link FieldConfiguration}'s that are used to build the field components on the client
	 * <b>WARNING:</b> expects there to be an instance of the class available to initialize approximate default values of enums and their subclasses
	 * @param clazz class that defines the form configuration via {@link FormField}
	 * @param <T> type of the class
	 * @return list of FieldConfigurations that are used to build the form on the client
	 */
	public <T> List<ComponentConfiguration> getClassFieldConfigurations(Class<T> clazz) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building fieldConfigurations for class: " + clazz.getName());
		}

		List<ComponentConfiguration> fieldConfigurations = new ArrayList<>();

		// these will be used to approximately determine default values for the form fields
		// default values for complex object are not completely determined, as they will be dynamically added/removed during execution
		T defaultInstance = null;
		try {
			// Failure here only loses default values; the configuration is still built.
			defaultInstance = ReflectionUtils.initializeDefaultClassInstance(clazz);
		} catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
			// could not create instance of class, default values will be harder to determine
			LOGGER.error("Error initializing default instance for class, " + clazz.getSimpleName(), e);
		}

		List<Field> classFields = ReflectionUtils.getAllDeclaredFields(clazz, true);
		// The index is the natural order, the tie-breaker when no explicit order is given.
		for (int i = 0; i < classFields.size(); ++i) {
			Field field = classFields.get(i);
			try {
				// Needed to read private field values from the default instance.
				field.setAccessible(true);
				FormField formField = field.getAnnotation(FormField.class);
				if (formField != null) {
					FieldConfiguration fieldConfiguration = new FieldConfiguration(formField, field);
					fieldConfiguration.setNaturalOrder(i);

					if (this.licensedModules != null) {
						FieldLicenseModule fieldModule = field.getAnnotation(FieldLicenseModule.class);
						if (fieldModule != null && !this.licensedModules.contains(fieldModule.value())) {
							fieldConfiguration.setDisabled(true);
						}
					}

					// The replace flag only swaps SCRIPT_PANE; other types are untouched.
					if (this.replaceScriptPaneWithTextArea && fieldConfiguration.getComponentType() == FieldComponentType.SCRIPT_PANE) {
						fieldConfiguration.setComponentType(FieldComponentType.TEXTAREA);
					}

					if (formField.allowedValuesDynamicType() != DynamicValuesType.NULL) {
						fieldConfiguration.setDynamicValuesType(formField.allowedValuesDynamicType());

						// Without a producer, or if it returns null, only the dynamic type is
						// recorded and static allowed values stay.
						if (dynamicValuesProducer != null) {
							Collection<String> dynamicAllowedValues = dynamicValuesProducer.produce(fieldConfiguration.getDynamicValuesType());
							if (dynamicAllowedValues != null) {
								fieldConfiguration.setAllowedValues(new ArrayList<>(dynamicAllowedValues));
							}
						}
					}

					if (defaultInstance != null) {
						try {
							Object defaultValue = fieldConfiguration.getEffectiveDefaultValue(field.get(defaultInstance));
							// Enum defaults are stored as their JSON string so they match what the
							// client sends.
							if (defaultValue != null && defaultValue.getClass().isEnum()) {
								defaultValue = SerializationUtils.enumToJsonString((Enum) defaultValue);
							}
							fieldConfiguration.setDefaultValue(defaultValue);
						} catch (IllegalAccessException e) {
							LOGGER.error("Error initializing default instance for class, " + clazz.getSimpleName(), e);
						}
					}

					FieldComponentType fieldComponentType = fieldConfiguration.getComponentType();

					// the passed in class will be irrelevant for obtaining the formConfiguration of complex objects in cases where the field configuration has already been populated with the field's value,
					// such as in the case of columnFields, it will force the getClassFormConfiguration method to be ignorant of the columnFields complex objects fields
					if (fieldConfiguration.getComponentConfigurations() == null ||
							fieldConfiguration.getComponentConfigurations().size() == 0) {
						switch (fieldComponentType) {
							case OBJECT:
							case OBJECT_LIST:
							case PARAMETER_TABLE:
								Class<?> objectClass = fieldConfiguration.getFieldClass();

								if (objectClass == null) {
									if (fieldComponentType == FieldComponentType.OBJECT) {
										// OBJECT uses the field type; list-like types use the
										// first generic argument, e.g. List<Foo> gives Foo.
										objectClass = field.getType();
									} else {
										objectClass = (Class<?>) ReflectionUtils.getGenericParameterizedTypeArguments(field)[0];
									}
								}

								// Recursion: a class that contains itself through such fields does
								// not terminate.
								fieldConfiguration.setFormConfiguration(this.getClassFormConfiguration(objectClass));

								// The whitelist prunes top-level components only; an empty list
								// keeps everything.
								if (formField.whitelistedFields().length > 0) {
									Set<String> whitelistedFields = new HashSet<>(Arrays.asList(formField.whitelistedFields()));
									fieldConfiguration.getFormConfiguration().getComponentConfigurations()
											.removeIf((componentConfiguration) -> !whitelistedFields.contains(String.valueOf(componentConfiguration.getName())));
								}

								break;
							case OBJECT_TABLE:
								objectClass = (Class<?>) ReflectionUtils.getGenericParameterizedTypeArguments(field)[0];
								// Tables get a flat list of field configurations, not a full form
								// with groups.
								fieldConfiguration.setComponentConfigurations(this.getClassFieldConfigurations(objectClass));

								break;
						}
					} else {
						// Columns are moved into a nested form and the column list cleared, so the
						// client sees only formConfiguration.
						if (fieldComponentType == FieldComponentType.OBJECT || fieldComponentType == FieldComponentType.OBJECT_LIST) {
							FormConfiguration formConfiguration = new FormConfiguration();

							for (ComponentConfiguration componentConfiguration : fieldConfiguration.getComponentConfigurations()) {
								FieldColumnConfiguration columnConfiguration = (FieldColumnConfiguration) componentConfiguration;

								if (columnConfiguration.getComponentType() == FieldComponentType.OBJECT &&
										columnConfiguration.getFieldClass() != null) {
										FormConfiguration columnObjectFormConfiguration = this.getClassFormConfiguration(columnConfiguration.getFieldClass());
										columnConfiguration.setFormConfiguration(columnObjectFormConfiguration);
										// The nested template becomes the column default so a new
										// row starts pre-filled.
										columnConfiguration.setDefaultValue(columnObjectFormConfiguration.getTemplate());
								}

								formConfiguration.getComponentConfigurations().add(columnConfiguration);
								formConfiguration.getTemplate().put(String.valueOf(columnConfiguration.getName()), columnConfiguration.getDefaultValue());
							}

							fieldConfiguration.setFormConfiguration(formConfiguration);
							fieldConfiguration.setComponentConfigurations(null);
						}
					}

					fieldConfigurations.add(fieldConfiguration);
				}
			} catch (SecurityException se) {
			}
		}

		this.sortComponentConfigurations(fieldConfigurations);

		return fieldConfigurations;
	}

	/**
	 * Sorts in place by sort order then order, with nulls last in both.
	 */
	private void sortComponentConfigurations(List<? extends ComponentConfiguration> componentConfigurations) {
		componentConfigurations.sort((c1, c2) -> {
			/*
				- fields defined in class superType are guaranteed to be placed before fields defined in subtype
				- use naturalOrder only if one of components or both components do not have user defined order instead of checking for components having same order
				- put components with user defined order ahead of components with no order => nullsLast
				- use field natural order (as defined in class) if there is no configured order
			*/
			return Comparator.comparing(ComponentConfiguration::getSortOrder, Comparator.nullsLast(Comparator.naturalOrder()))
					.thenComparing(ComponentConfiguration::getOrder, Comparator.nullsLast(Comparator.naturalOrder()))
					.compare(c1, c2);
		});
	}

	public boolean getReplaceScriptPaneWithTextArea() {
		return replaceScriptPaneWithTextArea;
	}

	public void setReplaceScriptPaneWithTextArea(boolean replaceScriptPaneWithTextArea) {
		this.replaceScriptPaneWithTextArea = replaceScriptPaneWithTextArea;
	}

	public Set<ModuleType> getLicensedModules() {
		return licensedModules;
	}
}
