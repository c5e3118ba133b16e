package com.ralravia.automate.scheduler.security.oidc.microsoft;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the wrapped Graph answers of {@link HttpClientHelper} into directory objects.
 */
public class JSONHelper {

    /**
     * The list of a Graph collection answer (its "value" array); empty when there is none.
     */
    public static JSONArray fetchDirectoryObjectJSONArray(JSONObject response) {
        JSONObject message = response.optJSONObject("responseMsg");
        JSONArray array = message != null ? message.optJSONArray("value") : null;
        return array != null ? array : new JSONArray();
    }

    /**
     * The object of a single-object Graph answer; empty when there is none.
     */
    public static JSONObject fetchDirectoryObjectJSONObject(JSONObject response) {
        JSONObject message = response.optJSONObject("responseMsg");
        return message != null ? message : new JSONObject();
    }

    /**
     * Copies each string field of the object's class from the JSON property of the same name;
     * fields the JSON lacks are left unchanged.
     */
    public static <T extends DirectoryObject> void convertJSONObjectToDirectoryObject(JSONObject json, T destObject)
            throws IllegalAccessException {
        if (json == null) {
            return;
        }
        for (Field field : destObject.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
                continue;
            }
            Object value = json.opt(field.getName());
            if (value != null && value != JSONObject.NULL) {
                field.setAccessible(true);
                field.set(destObject, value.toString());
            }
        }
    }
}
