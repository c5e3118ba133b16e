/*
 * Evaluates Nuix metadata items against an item, and detects whether a metadata item is backed by
 * a Ruby script. Evaluation of names listed in a shared set is serialised on that set. Detection
 * is a reflective walk: from the object's getInvocationHandler method to the handler, from the
 * handler's fields to an implementation object, then through that object's fields and
 * superclasses. It stops at a field named type on a class whose canonical name contains
 * ScriptedExpression. The walk's return value is the script type, and null means none was found.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

public class MetadataItemUtils{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataItemUtils.class);

    /**
     * Returns the formatted value, with null turned into an empty string so callers never receive
     * null. For names in rubyFieldNames the call holds that set's monitor, so threads passing the
     * same set evaluate those fields one at a time; other names evaluate without locking.
     */
    public static String evaluate(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception
    {
        if(rubyFieldNames.contains(metadataItem.getName())) {
            synchronized (rubyFieldNames) {
                String result = metadataItem.evaluate(item);
                if (result == null)
                    result = "";
                return result;
            }
        } else {
            String result = metadataItem.evaluate(item);
            if (result == null)
                result = "";
            return result;
        }
    }

    /**
     * Same locking rule as evaluate, but returns the raw value and passes a null result through
     * unchanged.
     */
    public static Object evaluateUnformatted(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception
    {
        if(rubyFieldNames.contains(metadataItem.getName())) {
            synchronized (rubyFieldNames) {
                return metadataItem.evaluateUnformatted(item);
            }
        } else {
            return metadataItem.evaluateUnformatted(item);
        }
    }


    /**
     * True only when the discovered type equals ruby ignoring case, e.g. Ruby or RUBY; a null type
     * from an unsuccessful walk gives false.
     */
    public static boolean isRubyScript(MetadataItem metadataItem)
    {
        String scriptType = getScriptType(metadataItem);
        if (scriptType != null && scriptType.equalsIgnoreCase("ruby")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Starts the walk at the concrete class in the OBJECT stage with logging off, so detection
     * writes nothing to the log.
     */
    private static String getScriptType(MetadataItem metadataItem)
    {
        return logObjectReflectionInfo("", metadataItem, metadataItem.getClass(), ObjectType.OBJECT, false);
    }


    /**
     * Returns the first type value found, or null. prefix gains one tab per nested call and also
     * bounds depth: starting from an empty string, a call with six tabs returns null at once, so
     * at most five nested levels are searched. Superclass calls reuse the same prefix and stage,
     * so climbing the hierarchy costs no depth.
     */
    private static String logObjectReflectionInfo(String prefix, Object object, Class clazz, ObjectType objectType, boolean logEnabled) {

        if(prefix.length() > 5) {
            return null;
        }

        if (logEnabled)
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + clazz.toString() + " " + object.toString());

        if (objectType == ObjectType.OBJECT) {
            // Only a declared method named getInvocationHandler matters here; its result is
            // searched one level deeper as a handler, and any exception is swallowed so the loop
            // goes on.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        if (logEnabled)
                            LOGGER.info(prefix + "Attempting to get invocation handler");
                        Object invocationHandlerObject = method.invoke(object, object);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerObject;
                        String result = logObjectReflectionInfo(prefix + "\t", invocationHandlerObject, invocationHandlerObject.getClass(), ObjectType.INVOCATION_HANDLER, logEnabled);
                        if (result != null)
                            return result;
                    } catch (Exception e) {
                        if (logEnabled)
                            LOGGER.info(prefix + " Cannot invoke method, " + e.getMessage());
                    }
                }
            }
        }

        if (objectType == ObjectType.INVOCATION_HANDLER) {
            // Null fields are skipped, and a field that cannot be read keeps the placeholder n/a,
            // which never matches the package text below.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(object) == null)
                        continue;
                    fieldValue = field.get(object).toString();
                } catch (IllegalAccessException e) {
                    if (logEnabled)
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                }
                if (logEnabled)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                if (fieldValue.contains("com.ralravia.script.impl.metadata")) {
                    try {
                        Object implementation = field.get(object);
                        String result = logObjectReflectionInfo(prefix + "\t", implementation, implementation.getClass(), ObjectType.IMPLEMENTATION, logEnabled);
                        if (result != null)
                            return result;
                    } catch (Exception e) {
                        if (logEnabled)
                            LOGGER.info(prefix + " Cannot case field value, " + e.getMessage());
                    }
                }
            }
        }

        if (objectType == ObjectType.IMPLEMENTATION) {
            // Every non-null field is a candidate: a type field on a ScriptedExpression class ends
            // the search, and any other value is searched recursively in the same stage while
            // depth allows.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(object) == null)
                        continue;
                    fieldValue = field.get(object).toString();
                } catch (IllegalAccessException e) {
                    if (logEnabled)
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                }
                if (logEnabled)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                if (clazz.getCanonicalName().contains("ScriptedExpression") && field.getName().equals("type")) {
                    return fieldValue;
                }
                try {
                    Object product = field.get(object);
                    String result = logObjectReflectionInfo(prefix + "\t", product, product.getClass(), ObjectType.IMPLEMENTATION, logEnabled);
                    if (result != null)
                        return result;
                } catch (Exception e) {
                    if (logEnabled)
                        LOGGER.info(prefix + " Cannot case field value, " + e);
                }
            }
            // Methods are only logged; they take no part in the search.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
            }
        }

        // Declared members exclude inherited ones, so the same object is searched again as its
        // superclass until getSuperclass returns null above Object.
        Class superClass = clazz.getSuperclass();

        if (superClass != null && superClass != clazz) {
            String result = logObjectReflectionInfo(prefix, object, superClass, objectType, logEnabled);
            if (result != null)
                return result;
        }

        return null;
    }

    enum ObjectType {
        OBJECT, INVOCATION_HANDLER, IMPLEMENTATION, OTHER
    }

}
