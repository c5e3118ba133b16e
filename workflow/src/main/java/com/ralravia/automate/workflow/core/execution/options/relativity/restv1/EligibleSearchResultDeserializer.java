/*
 * Lets Gson turn a JSON search response into an EligibleSearchResult. It reads the two counts and
 * collects the field names from Fields in order. Then, for each entry of Objects, it pairs the
 * i-th value with the i-th name in a map keyed by name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EligibleSearchResultDeserializer implements JsonDeserializer<EligibleSearchResult> {
    @Override
    public EligibleSearchResult deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = element.getAsJsonObject();
        System.out.println(json);
        List<String> fieldNames = new ArrayList<>();
        EligibleSearchResult results = new EligibleSearchResult();
        // ResultCount and TotalCount must be present as primitives; an absent key yields null
        // here, and the call then fails.
        results.setResultCount(json.getAsJsonPrimitive("ResultCount").getAsLong());
        results.setTotalCount(json.getAsJsonPrimitive("TotalCount").getAsLong());

        // Names are gathered before the objects are read because values are matched to names by
        // position.
        JsonArray jsonArray = json.getAsJsonArray("Fields");
        jsonArray.forEach(ele -> {
            JsonObject fieldObject = ele.getAsJsonObject();
            fieldNames.add(fieldObject.get("Name").getAsString());
        });

        List<EligibleResult> eligibleResults = new ArrayList<>();
        JsonArray jsonObjects = json.getAsJsonArray("Objects");
        jsonObjects.forEach(obj -> {
            JsonObject eligibleObject = obj.getAsJsonObject();
            EligibleResult result = new EligibleResult();
            result.setArtifactId(eligibleObject.get("ArtifactID").getAsLong());
            Map<String, String> resultValuesMap = new HashMap<>();
            JsonArray resultValues = eligibleObject.getAsJsonArray("Values");
            for (int i = 0; i < resultValues.size(); i++) {
                try {
                    // Position i pairs with name i, so Values must be no longer than Fields. If a
                    // field name repeats, the later value replaces the earlier one in the map.
                    resultValuesMap.put(fieldNames.get(i), resultValues.get(i).getAsString());
                } catch (Exception e) {
                    // A value that Gson cannot return as one string, such as JSON null or a nested
                    // object, is stored as null under its name.
                    resultValuesMap.put(fieldNames.get(i), null);
                }
            }
            result.setFieldValues(resultValuesMap);
            eligibleResults.add(result);
        });
        results.setResults(eligibleResults);
        return results;
    }
}
