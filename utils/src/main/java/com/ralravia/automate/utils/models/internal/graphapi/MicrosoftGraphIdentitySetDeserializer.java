/*
 * Gson deserializer that accepts an identity set written either as a JSON object or as a bare
 * string. A primitive becomes a set whose user identity has that string as its display name;
 * anything else is handed back to the context with the same type.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MicrosoftGraphIdentitySetDeserializer implements JsonDeserializer<MicrosoftGraphIdentitySet> {
    @Override
    public MicrosoftGraphIdentitySet deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // For example, the primitive "Sales Team" gives a set with only user.displayName set to
        // "Sales Team"; application and device stay null.
        if (jsonElement.isJsonPrimitive()) {
            var identitySet = new MicrosoftGraphIdentitySet();
            identitySet.setUser(new MicrosoftGraphIdentity());
            identitySet.getUser().setDisplayName(jsonElement.getAsString());
            return identitySet;
        }

        return jsonDeserializationContext.deserialize(jsonElement, type);
    }
}
