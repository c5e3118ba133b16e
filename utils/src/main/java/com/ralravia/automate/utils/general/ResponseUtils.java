package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Helpers that build JAX-RS responses and reflective summaries of model objects.
 */
public class ResponseUtils {

	/**
	 * A download of the streamed content under the file name.
	 */
	public static Response buildStreamingOutputResponse(StreamingOutput streamingOutput, String fileName) {
		// Quotes are removed so the name cannot end the quoted parameter early: a"b.txt becomes
		// ab.txt. A null fileName throws NullPointerException.
		return Response.ok(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"")
				.build();
	}

	public static List<ConciseObject> getConciseList(List<?> objects) {
		return getConciseList(objects, null);
	}

	/**
	 * The id, name, notes, description, execution state and type of each object (those of them it
	 * has getters for), at most maxCount of them in list order; a null or negative maxCount takes all.
	 */
	public static List<ConciseObject> getConciseList(List<?> objects, Integer maxCount) {
		List<ConciseObject> result = new ArrayList<>();
		if (objects == null) {
			return result;
		}
		for (Object object : objects) {
			// The limit is checked before each add, so maxCount 0 gives an empty list.
			if (maxCount != null && maxCount >= 0 && result.size() >= maxCount) {
				break;
			}
			ConciseObject conciseObject = new ConciseObject();
			conciseObject.setId(asString(get(object, "getId")));
			conciseObject.setName(asString(get(object, "getName")));
			conciseObject.setNotes(asString(get(object, "getNotes")));
			conciseObject.setDescription(asString(get(object, "getDescription")));
			Object executionState = get(object, "getExecutionState");
			// A value of any other type leaves the execution state unset.
			if (executionState instanceof ExecutionState) {
				conciseObject.setExecutionState((ExecutionState) executionState);
			}
			// getPrintableServiceType wins over getType. getType is only tried when the first is
			// missing or returns null.
			Object type = get(object, "getPrintableServiceType");
			if (type == null) {
				type = get(object, "getType");
			}
			conciseObject.setType(asString(type));
			result.add(conciseObject);
		}
		return result;
	}

	/**
	 * getMethod finds public no-argument methods, including inherited ones. A null element, a
	 * missing getter or a getter that throws all give null, so a null element yields an all-null
	 * entry.
	 */
	private static Object get(Object object, String getterName) {
		try {
			Method getter = object.getClass().getMethod(getterName);
			return getter.invoke(object);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}
}
