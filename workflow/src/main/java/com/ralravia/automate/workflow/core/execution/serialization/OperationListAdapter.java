/*
 * Converts an OperationList to and from a JSON array for Gson, with one object per operation.
 * Writing lets the Gson context serialize each operation, then tags the object with the class's
 * simple name under "@class" and with the operation alias. Reading takes "@class" back, joins it
 * to a fixed package name and has the context fill that concrete class. Both halves depend on the
 * same "@class" key, and on every operation class sitting directly in that package.
 */
package com.ralravia.automate.workflow.core.execution.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OperationListAdapter implements JsonDeserializer<OperationList>, JsonSerializer<OperationList> {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationListAdapter.class);

    /**
     * JSON keeps class names without a package, so this prefix is joined to them on load. A class
     * in a subpackage or in another package cannot be resolved.
     */
    private static final String operationsPackage = "com.ralravia.automate.workflow.core.execution.operations";

    @Override
    public OperationList deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        List<Operation> operations = new ArrayList<>();
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        for(int i = 0; i < jsonArray.size(); i++){
            JsonElement jsonOperation = jsonArray.get(i);
            JsonObject jsonObject = jsonOperation.getAsJsonObject();
            // An object without "@class" makes get return null, so this line throws a
            // NullPointerException that the catch below does not handle.
            String simpleClassName = jsonObject.get("@class").getAsString();

            try {
                Class<?> operationClass = Class.forName(operationsPackage + "." + simpleClassName);
                // A class that resolves but is not an Operation is dropped without logging, so the
                // result can be shorter than the input array.
                if (Operation.class.isAssignableFrom(operationClass)) {
                    Operation operation = jsonDeserializationContext.deserialize(jsonOperation, operationClass);
                    operations.add(operation);
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                // An unknown name is logged and skipped, and the remaining entries still load.
                LOGGER.error("Error getting class for operation JSON, " + simpleClassName, e);
            }
        }
        return new OperationList(operations);
    }

    @Override
    public JsonElement serialize(OperationList operations, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonArray jsonArray = new JsonArray();
        for(Operation operation : operations){
            JsonElement jsonElement = jsonSerializationContext.serialize(operation);
            // The tag is added after serialization so that it sits beside the operation's own
            // fields.
            jsonElement.getAsJsonObject().addProperty("@class", operation.getClass().getSimpleName());
            jsonElement.getAsJsonObject().addProperty("operationAlias", operation.getOperationAlias().toString());
            jsonArray.add(jsonElement);
        }
        return jsonArray;
    }
}
