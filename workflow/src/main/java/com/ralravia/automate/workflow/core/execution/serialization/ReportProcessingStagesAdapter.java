/*
 * Reads a JSON array of four-element rows into a list of Object arrays, typing each column by its
 * position: a String, a String, a SizeMethod, then a boolean. Writing hands the whole list back to
 * the Gson context, which turns each row into a plain JSON array. So the column order written must
 * match the order read here.
 */
package com.ralravia.automate.workflow.core.execution.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReportProcessingStagesAdapter implements JsonDeserializer<List<Object[]>>, JsonSerializer<List<Object[]>> {

    @Override
    public List<Object[]> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        List<Object[]> results = new ArrayList<>();
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonLine = jsonArray.get(i);
            // Each row has exactly four slots. A JSON row with fewer elements makes get throw, and
            // extra elements are ignored.
            Object[] line = new Object[4];
            JsonArray jsonLineElements = jsonLine.getAsJsonArray();

            line[0] = jsonDeserializationContext.deserialize(jsonLineElements.get(0), String.class);
            line[1] = jsonDeserializationContext.deserialize(jsonLineElements.get(1), String.class);
            line[2] = jsonDeserializationContext.deserialize(jsonLineElements.get(2), SizeMethod.class);
            line[3] = jsonDeserializationContext.deserialize(jsonLineElements.get(3), boolean.class);

            results.add(line);
        }
        return results;
    }

    @Override
    public JsonElement serialize(List<Object[]> objects, Type type, JsonSerializationContext jsonSerializationContext) {
        // Each element is serialized by its runtime class. For example, a row holding two strings,
        // a SizeMethod and true becomes a four-element JSON array, the shape deserialize expects.
        return jsonSerializationContext.serialize(objects);
    }
}
