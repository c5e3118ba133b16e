/*
 * Lists the kinds of form components and maps a reflected Java field to a default kind.
 * deduceFieldComponentType tests the field's type in a fixed order: String, number, boolean, enum
 * and Date, then arrays and collections by their element type, and finally falls back to OBJECT.
 * Because the order is fixed, the first match wins.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import com.ralravia.automate.utils.general.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public enum FieldComponentType {
    NULL,
    GROUP,
    ROW,
    RADIO_BUTTON_GROUP,
    RADIO_BUTTON_CHECKBOX_GROUP,
    INPUT,
    TEXTAREA,
    NUMBER,
    CHECKBOX,
    RADIO_BUTTON,
    DROPDOWN,
    CHECKED_DROPDOWN,
    DROPDOWN_SELECTED_LIST,
    DATE,
    TIME,
    DATE_TIME,
    OBJECT,
    OBJECT_LIST,
    OBJECT_TABLE,
    /**
     * Component type for a list of strings
     */
    INPUT_LIST,
    SCRIPT_PANE,
    NUIX_PROFILE,
    PARAMETER_TABLE,
    PARAMETER_INPUT,
    PARAMETER_DROPDOWN;

    /**
     * Only these five primitives count as numeric; other primitives such as char match no branch
     * and end as OBJECT.
     */
    private static final Set<Class<?>> primitiveNumberClasses = new HashSet<>(Arrays.asList(
            short.class,
            int.class,
            long.class,
            double.class,
            float.class
    ));

    /**
     * Boxed types are caught by the isAssignableFrom checks, so int and Integer both give NUMBER,
     * and boolean and Boolean both give CHECKBOX.
     */
    public static FieldComponentType deduceFieldComponentType(Field field) {
        Class<?> clazz = field.getType();

        // string
        if (String.class.isAssignableFrom(clazz)) {
            return FieldComponentType.INPUT;
        }

        // number
        if ((clazz.isPrimitive() && FieldComponentType.primitiveNumberClasses.contains(clazz)) || Number.class.isAssignableFrom(clazz)) {
            return FieldComponentType.NUMBER;
        }

        // boolean
        if ((clazz.isPrimitive() && clazz.equals(boolean.class)) || Boolean.class.isAssignableFrom(clazz)) {
            return FieldComponentType.CHECKBOX;
        }

        // enums
        if (clazz.isEnum()) {
            return FieldComponentType.DROPDOWN;
        }

        // date/time
        if (Date.class.isAssignableFrom(clazz)) {
            return FieldComponentType.DATE_TIME;
        }

        // collection
        Class<?> collectionType = null;
        // For arrays, the element type is the component type: String[] gives INPUT_LIST,
        // String[][] gives OBJECT_TABLE, and int[] gives OBJECT_LIST, because a primitive int is
        // not assignable to Number.
        if (clazz.isArray()) {
            collectionType = clazz.getComponentType();
        }
        else if (Collection.class.isAssignableFrom(clazz)) {
            // For collections, the first generic argument is cast to Class; for example,
            // List<String> gives INPUT_LIST and Set<MyEnum> gives CHECKED_DROPDOWN.
            Type[] genericTypes = ReflectionUtils.getGenericParameterizedTypeArguments(field);
            collectionType = (Class<?>) genericTypes[0];
        }

        if (collectionType != null) {
            // string list
            if (String.class.isAssignableFrom(collectionType)) {
                return FieldComponentType.INPUT_LIST;
            }

            // number or boolean list
            if (Number.class.isAssignableFrom(collectionType) || Boolean.class.isAssignableFrom(collectionType)) {
                return FieldComponentType.OBJECT_LIST;
            }

            // enums
            if (collectionType.isEnum()) {
                return FieldComponentType.CHECKED_DROPDOWN;
            }

            if (collectionType.isArray()) {
                return FieldComponentType.OBJECT_TABLE;
            }

            return FieldComponentType.OBJECT_LIST;
        }

        return FieldComponentType.OBJECT;
    }
}
