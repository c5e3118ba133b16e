package com.ralravia.automate.utils.general;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes and reads objects declared as a base type with their concrete class: the JSON object of a
 * registered subtype gets a "type" member holding the subtype's label (its simple class name), and
 * reading picks the subtype by that label.
 *
 * @param <T> the base type
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

	private static final String TYPE_FIELD_NAME = "type";

	private final Class<T> baseType;
	private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
	private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
	private boolean recognizeSubtypes;

	private RuntimeTypeAdapterFactory(Class<T> baseType) {
		this.baseType = baseType;
	}

	public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
		return new RuntimeTypeAdapterFactory<>(baseType);
	}

	/**
	 * Registers a subtype under its simple class name.
	 */
	public RuntimeTypeAdapterFactory<T> registerSubtype(Class<?> subtype) {
		// Labels are simple names, so classes with the same simple name in different packages
		// collide, and the second registration throws.
		String label = subtype.getSimpleName();
		if (!baseType.isAssignableFrom(subtype)) {
			throw new IllegalArgumentException(subtype.getName() + " is not a subtype of " + baseType.getName());
		}
		if (labelToSubtype.containsKey(label) || subtypeToLabel.containsKey(subtype)) {
			throw new IllegalArgumentException("Subtype and its label " + label + " must be unique");
		}
		labelToSubtype.put(label, subtype);
		subtypeToLabel.put(subtype, label);
		return this;
	}

	/**
	 * Also handles values declared as a subtype of the base type (not only as the base type itself),
	 * and writes an unregistered class with the label of its nearest registered superclass.
	 */
	public RuntimeTypeAdapterFactory<T> recognizeSubtypes() {
		this.recognizeSubtypes = true;
		return this;
	}

	@Override
	public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
		Class<?> rawType = type.getRawType();
		// Without recognizeSubtypes, only fields declared exactly as the base type get this
		// adapter.
		boolean handled = recognizeSubtypes ? baseType.isAssignableFrom(rawType) : baseType.equals(rawType);
		if (!handled) {
			return null;
		}

		final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
		final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
		final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
		for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
			// getDelegateAdapter skips this factory, so the delegate does not loop back into this
			// adapter. Delegates are fetched again on each create call.
			TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
			labelToDelegate.put(entry.getKey(), delegate);
			subtypeToDelegate.put(entry.getValue(), delegate);
		}

		// nullSafe writes JSON null for a null value and reads JSON null back as null.
		return new TypeAdapter<R>() {
			@Override
			public void write(JsonWriter out, R value) throws IOException {
				Class<?> subtype = value.getClass();
				if (recognizeSubtypes) {
					// Only superclasses are walked, not interfaces.
					while (subtype != null && !subtypeToLabel.containsKey(subtype)) {
						subtype = subtype.getSuperclass();
					}
				}
				String label = subtype == null ? null : subtypeToLabel.get(subtype);
				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = label == null ? null : (TypeAdapter<R>) subtypeToDelegate.get(subtype);
				if (delegate == null) {
					throw new JsonParseException("Cannot serialize " + value.getClass().getName() + ": it is not a registered subtype of " + baseType.getName());
				}
				// A delegate that writes anything but a JSON object makes getAsJsonObject throw
				// IllegalStateException.
				JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
				if (jsonObject.has(TYPE_FIELD_NAME)) {
					throw new JsonParseException("Cannot serialize " + value.getClass().getName() + ": it already has a field named " + TYPE_FIELD_NAME);
				}
				// A fresh object is built so "type" comes before every other member in the output.
				JsonObject labelled = new JsonObject();
				labelled.add(TYPE_FIELD_NAME, new JsonPrimitive(label));
				for (Map.Entry<String, JsonElement> member : jsonObject.entrySet()) {
					labelled.add(member.getKey(), member.getValue());
				}
				jsonElementAdapter.write(out, labelled);
			}

			@Override
			public R read(JsonReader in) throws IOException {
				JsonElement jsonElement = jsonElementAdapter.read(in);
				// remove changes the parsed tree, so the delegate never sees the "type" member.
				// Input that is not a JSON object throws here.
				JsonElement labelElement = jsonElement.getAsJsonObject().remove(TYPE_FIELD_NAME);
				if (labelElement == null) {
					throw new JsonParseException("Cannot deserialize " + baseType.getName() + ": it has no field named " + TYPE_FIELD_NAME);
				}
				String label = labelElement.getAsString();
				@SuppressWarnings("unchecked")
				TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
				if (delegate == null) {
					throw new JsonParseException("Cannot deserialize " + baseType.getName() + " subtype named " + label + ": it is not registered");
				}
				return delegate.fromJsonTree(jsonElement);
			}
		}.nullSafe();
	}
}
