/*
 * Builds CSV rows of the form operation,field,value that list sample test values for the public
 * instance fields of an operation class. Each value is picked from the field's runtime value on a
 * freshly made instance, or from its declared type when that value does not settle it. Fields of a
 * type it cannot classify are logged and produce no rows.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Helper methods for creating data about operations, including classes, parameters and sample values.
 */
public class ProductInfoUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProductInfoUtils.class);

    /**
     * Helper method that assigns default test values based on the type of the class field.
     *
     * @param operationClass - operation class whose public fields are described
     * @param sb - StringBuilder to allow an efficient way to build a CSV string
     */
    private static void getOperationSettings(Class<? extends Operation> operationClass, StringBuilder sb) {
        // Only the named package prefix is removed; a class in any other package keeps its full
        // name in the CSV.
        String operationName = operationClass.getName()
                .replace("com.ralravia.automate.workflowfornuix.execution.operations.", "");
        Map<String, Method> methods = new HashMap();
        for (Method method : operationClass.getMethods()) {
            methods.put(method.getName(), method);
        }
        try {
            // Needs an accessible no-argument constructor; an abstract class fails here with
            // InstantiationException, which is logged at debug level and appends no rows.
            Operation instance = operationClass.newInstance();
            for (Field field : operationClass.getFields()) {
                field.setAccessible(true);
                int fieldModifiers = field.getModifiers();
                // Transient and static fields are left out, so only public instance fields get
                // rows.
                if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers)
                        || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
                    continue;
                }
                String fieldName = field.getName();
                if (fieldName.equals("notes")) {
                    continue;
                }
                if (fieldName.equals("predefined")) {
                    continue;
                }

                // Field values come from the new instance, so fields left null are classified by
                // their declared type alone.
                Object fieldValue = field.get(instance);
                List<String> values = new ArrayList<String>();
                Class<?> type = field.getType();
                // The declared-type test catches String fields whose default is null, which
                // instanceof alone would miss.
                if ((fieldValue instanceof String) || type.toString().equals("class java.lang.String")) {
                    if (fieldName.equals("sourceEncoding") || fieldName.equals("zipEncoding")) {
                        values.add("UTF-8");
                        values.add("windows-1252");
                    } else if (fieldName.equals("timeZoneId")) {
                        values.add("UTC");
                        values.add("EST");
                    } else {
                        // Other strings are described by length; for a field named prefix this
                        // yields prefix.length,0 and prefix.length,1.
                        fieldName += ".length";
                        values.add("0");
                        values.add("1");
                    }
                } else if (fieldValue instanceof Object[]) {
                    fieldName += ".count";
                    values.add("0");
                    values.add("1");
                } else if (fieldValue instanceof Collection || type.toString().equals("interface java.util.List")) {
                    fieldName += ".count";
                    values.add("0");
                    values.add("1");
                } else if ((fieldValue instanceof Boolean) || type.toString().equals("class java.lang.Boolean")) {
                    values.add("true");
                    values.add("false");
                } else if (fieldValue instanceof Enum) {
                    Enum e = (Enum) fieldValue;
                    // getDeclaringClass gives the enum type even for constants with their own
                    // bodies, so every constant of the enum becomes one row.
                    Object[] enumConstants = e.getDeclaringClass().getEnumConstants();
                    for (Object value : enumConstants) {
                        values.add("" + value);
                    }
                } else if ((fieldValue instanceof Number) || (fieldValue instanceof Integer)
                        || (fieldValue instanceof Long) || (fieldValue instanceof Double)) {
                    values.add("0");
                    values.add("1");
                } else if (type.toString().equals("class java.util.Date")) {
                    // Two fixed instants, the earliest and the latest sample, are rendered by
                    // FormattingUtils.dateTimeToGMTString.
                    values.add(FormattingUtils.dateTimeToGMTString(new DateTime("2010-01-01T12:00:01+01:00")));
                    values.add(FormattingUtils.dateTimeToGMTString(new DateTime("2029-12-31T23:59:59+01:00")));
                } else {
                    LOGGER.error("Cannot determine " + operationName + " " + fieldName + " type " + type.toString());
                }
                for (String value : values) {
                    // One row per sample value, each ending with a newline, so a field with two
                    // values adds two lines.
                    sb.append(operationName + "," + fieldName + "," + value + "\n");
                }
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("Illegal Access " + operationName, e);
        } catch (InstantiationException e) {
            LOGGER.debug("InstantiationException " + operationName, e);
        }
    }
}
