/*
 * Reads a JSON array of two-element rows into a list of Object arrays, where the first element is
 * a SortField and the second a SortDirection. Writing passes the list back to the Gson context,
 * which emits each row as a plain array. Position alone separates field from direction, so the two
 * halves must keep that order.
 */
package com.ralravia.automate.workflow.core.execution.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SortOrderAdapter implements JsonDeserializer<List<Object[]>>, JsonSerializer<List<Object[]>> {

    @Override
    public List<Object[]> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        List<Object[]> results = new ArrayList<>();
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        for(int i = 0; i < jsonArray.size(); i++){
            JsonElement jsonLine = jsonArray.get(i);
            // Each row has two slots. A shorter JSON row makes get throw, and extra elements are
            // ignored.
            Object[] line = new Object[2];
            JsonArray jsonLineElements = jsonLine.getAsJsonArray();

            // We assume that the order of elements in the array is what defines
            // their status as a column or direction
            line[0] = jsonDeserializationContext.deserialize(jsonLineElements.get(0), SortField.class);
            line[1] = jsonDeserializationContext.deserialize(jsonLineElements.get(1), SortDirection.class);

            results.add(line);
        }

        return results;
    }

    @Override
    public JsonElement serialize(List<Object[]> objects, Type type, JsonSerializationContext jsonSerializationContext) {
        // Elements are serialized by their runtime class, for example a SortField followed by a
        // SortDirection.
        return jsonSerializationContext.serialize(objects);
    }
}
