/*
 * Gson adapter for PrintableOption lists that accepts either a JSON array or a single scalar. JSON
 * null gives null. A non-array element becomes a one-item list whose option is built from the
 * element's string, with the other two arguments null. An array is deserialized as
 * PrintableOption[], and serialization hands the list straight to Gson's context.
 */
package com.ralravia.automate.utils.general;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralravia.automate.utils.workflow.PrintableOption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintableOptionAdapter implements JsonSerializer<List<PrintableOption>>,
		JsonDeserializer<List<PrintableOption>>
{

	@Override
	public List<PrintableOption> deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		if(element.isJsonNull()){
			return null;
		}
		List<PrintableOption> options = new ArrayList<>();
		if(!element.isJsonArray()){
			options.add(new PrintableOption(null,null, element.getAsString()));
			return options;
		}
		// Arrays.asList returns a fixed-size list, so options cannot be added to or removed from
		// an array-based result.
		options = Arrays.asList((PrintableOption[])context.deserialize(element, PrintableOption[].class));
		return options;
	}

	@Override
	public JsonElement serialize(List<PrintableOption> printableOptions, Type type, JsonSerializationContext context) {
		return context.serialize(printableOptions);
	}

}
