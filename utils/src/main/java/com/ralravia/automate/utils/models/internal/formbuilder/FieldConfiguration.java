/*
 * Describes one form field built from a field descriptor plus the reflected Java field it belongs
 * to. The constructor settles the component type first (explicit, forced to OBJECT by a field
 * class, or deduced), because almost every later step branches on it. It then fills order, column
 * sub-configurations, label, placeholder, number, text and script settings, required, bounds,
 * regex, conditions, helpers and allowed values. The default value is resolved last.
 * populateAllowedValues and getEffectiveDefaultValue are shared with FieldColumnConfiguration,
 * which reuses the same resolution rules for table columns.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.ReflectionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FieldConfiguration extends ComponentConfiguration {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FieldConfiguration.class);
    /**
     * Excluded from both JSON output and Java serialization; it is only set when a descriptor
     * names a class other than Object.
     */
    @JsonIgnore
    private transient Class<?> fieldClass;

    private FormConfiguration formConfiguration;

    /**
     * The type of the field. Examples include float, double, int, String, etc.
     */
    private String type;

    /**
     * The name of the enum. Only should be filled in when the component is a dropdown, radio group, etc.
     */
    private String enumName;

    /**
     * The placeholder for the field. Only should be filled in when the component supports placeholders, such as text fields, textarea, etc.
     */
    private String placeholder;

    /**
     * The default value of the field
     */
    private Object defaultValue;

    /**
     * If set to true, the field is required.
     * The default value is false
     */
    private boolean required;

    /**
     * If set to true, when the label is overridden, any text after the override is kept.
     * For example, when the default label is "Hello World!" and specify an override value of "Hi",
     * only the first two words are replaced to get a final label of "Hi World!"
     */
    private boolean keepLabel;

    /**
     * Filled only for SCRIPT_PANE fields whose descriptor gives a non-empty value; the same holds
     * for scriptLanguageField.
     */
    private String scriptLanguage;

    private String scriptLanguageField;


    /**
     * Set only for PARAMETER_INPUT and PARAMETER_DROPDOWN fields with a non-empty descriptor
     * value.
     */
    private String parameterType;

    /**
     * Only relevant when component is a number input.
     * When specified, the number should be divided by this value for saved state.
     */
    private Integer divisor;

    /**
     * Only relevant when component is a textarea or script pane.
     * The number of rows the component will contain.
     */
    private Integer rowSize;

    /**
     * Both bounds are set only for NUMBER fields; a null max means there is no upper bound.
     */
    private Double min;
    private Double max;

    /**
     * Unlike the bounds, a regex is copied for any component type whenever it is non-empty.
     */
    private String regex;

    /**
     * List of allowed values
     */
    private List<String> allowedValues;

    /**
     * None of the constructors here set this, so it stays null unless set through the setter.
     */
    private DynamicValuesType dynamicValuesType;

    public FieldConfiguration() {
    }

    /**
     * Stores the default exactly as given, without resolving it through getEffectiveDefaultValue.
     */
    public FieldConfiguration(Object name, Object defaultValue) {
        setName(name);
        this.defaultValue = defaultValue;
    }

    public FieldConfiguration(FormField formField, Field field) {
        // Lower-cased simple name of the Java type; for example, Boolean and boolean both become
        // "boolean", and List becomes "list". The radio-button default at getEffectiveDefaultValue
        // compares against this.
        setType(field.getType().getSimpleName().toLowerCase());
        setName(field.getName());
        setComponentType(formField.componentType());
        // A field class overrides any explicit component type from the descriptor.
        if (formField.fieldClass() != Object.class) {
            this.fieldClass = formField.fieldClass();
            setComponentType(FieldComponentType.OBJECT);
        }

        // infer the component type
        if (getComponentType() == FieldComponentType.NULL) {
            setComponentType(FieldComponentType.deduceFieldComponentType(field));
        }

        // Order
        if (formField.order() >= 0) {
            setOrder(formField.order());
        }

        // Columns
        switch (getComponentType()) {
            case OBJECT:
            case OBJECT_LIST:
            case OBJECT_TABLE:
            case INPUT_LIST:
                if (formField.columnFields().length > 0) {
                    ArrayList<ComponentConfiguration> columnFieldConfigurations = new ArrayList<>();
                    for (int i = 0; i < formField.columnFields().length; i++) {
                        columnFieldConfigurations.add(new FieldColumnConfiguration(i, formField.columnFields()[i]));
                    }
                    setComponentConfigurations(columnFieldConfigurations);
                }
                break;
        }

        // Label
        if (formField.label().isEmpty()) {
            setLabel(field.getName());
        } else {
            setLabel(formField.label());
        }
        setKeepLabel(formField.keepLabel());
        setPositionedLabel(new PositionedLabel(formField.positionLabel()));

        // Placeholder
        if (!formField.placeholder().isEmpty()) {
            setPlaceholder(formField.placeholder());
        }

        // Divisor
        if (getComponentType() == FieldComponentType.NUMBER && formField.divisor() > 0) {
            this.divisor = formField.divisor();
        }

        // Row Size
        if (getComponentType() == FieldComponentType.TEXTAREA || getComponentType() == FieldComponentType.SCRIPT_PANE) {
            if (formField.rowSize() > 0) {
                this.rowSize = formField.rowSize();
            } else {
                if (getComponentType() == FieldComponentType.SCRIPT_PANE) {
                    this.rowSize = 24;
                }
            }
        }

        // Script Langauge/Field
        if (getComponentType() == FieldComponentType.SCRIPT_PANE) {
            if (!formField.scriptLanguage().isEmpty()) {
                this.scriptLanguage = formField.scriptLanguage();
            }

            if (!formField.scriptLanguageField().isEmpty()) {
                this.scriptLanguageField = formField.scriptLanguageField();
            }
        }

        // Parameter type
        if ((getComponentType() == FieldComponentType.PARAMETER_INPUT || getComponentType() == FieldComponentType.PARAMETER_DROPDOWN) && !formField.parameterType().isEmpty()) {
            this.parameterType = formField.parameterType();
        }

        // required
        if (getComponentType() != FieldComponentType.CHECKBOX && getComponentType() != FieldComponentType.RADIO_BUTTON) {
            setRequired(formField.required());
        }

        // min, max
        if (getComponentType() == FieldComponentType.NUMBER) {
            setMin(formField.min());
            // Integer.MAX_VALUE marks "no upper bound", whereas min is always copied for numbers.
            if (formField.max() != Integer.MAX_VALUE) {
                setMax(formField.max());
            }
        }

        // regex
        if (!formField.regex().isEmpty()) {
            setRegex(formField.regex());
        }

        // The operator is copied only when at least one condition exists, so a field with no
        // conditions has both the map and the operator null.
        setVisibleOn(buildOnValuesMap(formField.visibleOn()));
        if (getVisibleOn() != null) {
            setVisibleOnOperator(formField.visibleOnOperator());
        }

        setEnableOn(buildOnValuesMap(formField.enableOn()));
        if (getEnableOn() != null) {
            setEnableOnOperator(formField.enableOnOperator());
        }

        setHelperValues(buildHelperValues(formField.helpers()));

        // enum vs allowed values
        Class<?> enumClazz = field.getType();
        if (formField.enumClass().isEnum()) {
            enumClazz = formField.enumClass();
        }
        else if (Collection.class.isAssignableFrom(enumClazz)) {
            Type[] genericTypes = ReflectionUtils.getGenericParameterizedTypeArguments(field);
            enumClazz = (Class<?>) genericTypes[0];
        }
        populateAllowedValues(formField.allowedValues(), enumClazz);
        // Exclusions are applied after the enum narrowing; for example, serialized values [A, B,
        // C] with B excluded leave [A, C].
        if (formField.excludeValues().length > 0) {
            this.allowedValues.removeAll(Arrays.asList(formField.excludeValues()));
        }

        // default value
        setDefaultValue(getEffectiveDefaultValue());
    }

    /**
     * Explicit values are copied into a new ArrayList, because the fixed-size list from
     * Arrays.asList would throw on the later retainAll or removeAll. For an enum, enumName is
     * recorded and each constant is serialized. If explicit values exist, they are intersected
     * with the serialized ones, keeping the explicit order: allowed [b, x] with enum values [a, b]
     * gives [b]. Otherwise, every serialized value is used.
     */
    protected void populateAllowedValues(String[] allowedValues, Class<?> enumClazz) {
        if (allowedValues.length > 0) {
            this.allowedValues = new ArrayList<>(Arrays.asList(allowedValues));
        }

        if (enumClazz.isEnum()) {
            this.enumName = enumClazz.getSimpleName();

            List<String> enumValues = new ArrayList<>();

            for (Object enumConstant : enumClazz.getEnumConstants()) {
                try {
                    String serializedValue = SerializationUtils.enumToJsonString((Enum) enumConstant);
                    enumValues.add(serializedValue);
                } catch (Exception e) {
                    // A constant that fails to serialize is logged and left out, so it also
                    // disappears from any explicit list during the intersection.
                    LOGGER.error("Error parsing enum field: " + ((Enum<?>) enumConstant).name(), e);
                }
            }

            if (this.allowedValues != null) {
                this.allowedValues.retainAll(enumValues);
            } else {
                this.allowedValues = enumValues;
            }
        }
    }

    /**
     * Resolves using only the stored default.
     */
    protected Object getEffectiveDefaultValue() {
        return getEffectiveDefaultValue(null);
    }

    /**
     * A non-null argument wins over the stored default; if both are null, a per-type fallback is
     * returned. CHECKBOX gives false, OBJECT gives an empty HashMap, list kinds give an empty
     * Object[], NUMBER and the date and time kinds give 0L, and every other kind gives "".
     */
    protected Object getEffectiveDefaultValue(Object defaultValue) {
        if (defaultValue == null) {
            defaultValue = this.defaultValue;
        }

        if (defaultValue == null) {
            switch (getComponentType()) {
                case CHECKBOX:
                    return false;
                case RADIO_BUTTON:
                    // Because type is lower-cased, this matches both boolean and Boolean fields,
                    // which get false. Any other radio button takes the first allowed value, so it
                    // needs a non-empty allowedValues list.
                    if (!getType().equalsIgnoreCase(Boolean.class.getSimpleName())) {
                        return allowedValues.get(0);
                    } else {
                        return false;
                    }
                case OBJECT:
                    return new HashMap<>();
                case OBJECT_LIST:
                case OBJECT_TABLE:
                case INPUT_LIST:
                case DROPDOWN_SELECTED_LIST:
                case PARAMETER_TABLE:
                    return new Object[0];
                case NUMBER:
                case DATE:
                case TIME:
                case DATE_TIME:
                    return (long) 0;
                default:
                    return "";
            }
        }

        return defaultValue;
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }

    public void setFieldClass(Class<?> fieldClass) {
        this.fieldClass = fieldClass;
    }

    public FormConfiguration getFormConfiguration() {
        return formConfiguration;
    }

    public void setFormConfiguration(FormConfiguration formConfiguration) {
        this.formConfiguration = formConfiguration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getKeepLabel() {
        return keepLabel;
    }

    public void setKeepLabel(boolean keepLabel) {
        this.keepLabel = keepLabel;
    }

    public String getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(String scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public String getScriptLanguageField() {
        return scriptLanguageField;
    }

    public void setScriptLanguageField(String scriptLanguageField) {
        this.scriptLanguageField = scriptLanguageField;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public Integer getDivisor() {
        return divisor;
    }

    public void setDivisor(Integer divisor) {
        this.divisor = divisor;
    }

    public Integer getRowSize() {
        return rowSize;
    }

    public void setRowSize(Integer rowSize) {
        this.rowSize = rowSize;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(List<String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    public DynamicValuesType getDynamicValuesType() {
        return dynamicValuesType;
    }

    public void setDynamicValuesType(DynamicValuesType dynamicValuesType) {
        this.dynamicValuesType = dynamicValuesType;
    }
}
