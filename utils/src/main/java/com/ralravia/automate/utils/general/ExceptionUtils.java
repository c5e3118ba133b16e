/*
 * Turns exceptions into short readable text and into JAX-RS error responses.
 * getExceptionPrintableMessage walks a cause chain, builds a fragment for each level, drops
 * fragments already covered and caps the length. Most toResponse overloads log an error key and
 * wrap it, with optional values and that message under "exception", in a TranslationResponseStatus
 * JSON entity with the chosen HTTP status. fromResponse goes the other way and pulls a readable
 * message out of a response, and the other helpers test for interrupts, return stack traces and
 * build 401 or 403 responses.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.api.script.RestException;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.policies.UnauthorizedException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ExceptionUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExceptionUtils.class);

	/**
	 * Recurses down getCause and returns true if any level of the chain is an
	 * InterruptedException.
	 */
	public static boolean isCausedByInterrupt(Throwable e) {
		if (e instanceof InterruptedException){
			return true;
		}

		Throwable cause = e.getCause();

		if (cause != null) {
			return isCausedByInterrupt(cause);
		}else{
			return false;
		}
	}

	public static String getExceptionPrintableMessage(Throwable t) {
		return getExceptionPrintableMessage(t, false);
	}

	public static String getExceptionPrintableMessage(Throwable t, boolean printExceptionName){
		String message = "";

		//The script will set for instance a RestException inside a ScriptException, so it will be shown as scriptexception to user, so it's always shown the intercepted internal exception
		if(!printExceptionName && t.getClass().equals(ScriptException.class) && t.getCause()!=null && t.getCause().getCause()!=null &&
				(t.getCause().getCause().getClass().equals(RestException.class) || t.getCause().getCause().getClass().equals(RestSSLException.class))){
			// Only the grandchild is checked, and only for the exact classes, not their
			// subclasses.
			t = t.getCause().getCause();
		}

		do{
			try{
				String additionalMessage = "";

				// With printExceptionName true, a null t can reach this point and yields
				// "NullPointerException". An NPE with a stack trace becomes something like
				// "NullPointerException in a.B.run()#42".
				if(t==null || t instanceof NullPointerException){
					StackTraceElement[] stackTrace = null;
					if(t!=null) {
						stackTrace = t.getStackTrace();
					}
					if(stackTrace!=null && stackTrace.length>0) {
						additionalMessage = t.getClass().getSimpleName()+" in "+stackTrace[0].getClassName() + '.' + stackTrace[0].getMethodName() + "()#" + stackTrace[0].getLineNumber();
					}else{
						additionalMessage = "NullPointerException";
					}
				}else {
					if (printExceptionName) {
						additionalMessage = t.getClass().getSimpleName() + ": ";
					} else {
						//java.nio.file exceptions often carry short messages
						//So the exception name itself provides useful information
						final String whiteListedExceptionNamePrefix = "java.nio.file.";
						String exceptionName = t.getClass().getName();
						// Example: java.nio.file.NoSuchFileException puts "NoSuchFileException: "
						// before its message, which is often only the path.
						if (exceptionName.startsWith(whiteListedExceptionNamePrefix)) {
							exceptionName = exceptionName.substring(whiteListedExceptionNamePrefix.length());
							additionalMessage = exceptionName + ": ";
						}
					}


					String exceptionPrintableMessage = t.getLocalizedMessage();

					// For a ResponseException, the entity replaces the exception's own message:
					// the "exception" value of a TranslationResponseStatus if present, otherwise
					// the entity's toString. Any failure here, such as a null response or entity,
					// keeps the localized message.
					if (t instanceof ResponseException) {
						try {
							final ResponseException responseException = (ResponseException) t;
							final Object responseEntity = responseException.getResponse().getEntity();
							if (responseEntity instanceof TranslationResponseStatus) {
								final TranslationResponseStatus translationResponseStatus = (TranslationResponseStatus) responseEntity;

								final String exceptionValue = translationResponseStatus.getValues().get("exception");
								if (exceptionValue != null) {
									exceptionPrintableMessage = exceptionValue;
								}
							} else {
								exceptionPrintableMessage = responseEntity.toString();
							}
						} catch (Exception e) {
							LOGGER.warn("Cannot get response exception message");
						}

					}
					// A null message is replaced by the location of the top stack frame, under the
					// label NullPointerException.
					if (exceptionPrintableMessage != null) {
						additionalMessage += exceptionPrintableMessage;
					} else {
						StackTraceElement[] stackTrace = t.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0) {
							additionalMessage += "NullPointerException in " + stackTrace[0].getClassName() + ' ' + stackTrace[0].getMethodName() + "() line " + stackTrace[0].getLineNumber();
						} else {
							additionalMessage += "NullPointerException";
						}
					}
				}


				//Avoid repeating the same message when it appears at several levels of the cause chain
				if(additionalMessage.contains(message)){
					// The new fragment replaces the message built so far when it contains it; this
					// is also how the first level takes over the empty start. Example: levels
					// "Timeout" and then "Read failed: Timeout" give "Read failed: Timeout".
					message = additionalMessage;
				}else if(!message.contains(additionalMessage) && message.length()>0){
					// A fragment that is neither contained nor containing is joined with ", ", and
					// one already present in the message is skipped.
					message+=", ";
					message += additionalMessage;
				}

				// The walk ends at the bottom of the chain. Unless printExceptionName is set, it
				// also ends at a nested ScriptException, whose own text is then left out.
				t = t!=null?t.getCause():null;

			}catch (Throwable throwable){
				// A failure while formatting ends the walk and keeps the text built so far.
				LOGGER.error("Cannot get exception message",throwable);
				break;
			}
		}while(t!=null && (!(t instanceof ScriptException) || printExceptionName));

		// Messages over 1000 characters are cut to 1000 plus "..." and skip the punctuation
		// clean-up below.
		if(message.length()>1000){
			return message.substring(0,1000)+"...";
		}else{

			// Removes a period left just before a joining comma, as in "Failed.," which becomes
			// "Failed, ".
			message = message.replace(". ,", ", ");
			message = message.replace(".,", ", ");

			return message;
		}
	}


	public static String getStackTrace(Throwable t){
		return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
	}

	/**
	 * Each entry is prefixed with ", " so the result can be appended straight after the key in log
	 * lines; a null or empty map gives "".
	 */
	private static String mapToString(Map<String,String> values){
		StringBuilder sb = new StringBuilder();
		if(values!=null) {
			for (String key : values.keySet()) {
				sb.append(", ");
				sb.append(key + ": " + values.get(key));
			}
		}

		return sb.toString();
	}

	public static Response toResponse(String key) {
		// The cast picks the Map overload, because a bare null would match several two-argument
		// overloads.
		return toResponse(key, (Map<String,String>)null);
	}

	public static Response toResponse(String key, Map<String,String> values) {
		LOGGER.error("Error Key: " + key+mapToString(values));

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toUnauthenticatedResponse() {
		// Status 401 with an empty string as the JSON entity.
		return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
	}

	public static void logUserDoesNotHavePermissions(final String user, final Object object) {
		// Index 0 is getStackTrace and 1 is this method, so index 2 is its caller. When reached
		// through buildForbiddenResponse(user, object), that frame is buildForbiddenResponse
		// itself. The UnauthorizedException is passed so the warning carries a stack trace.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		LOGGER.warn("User " + user + " unauthorized to " + stackTraceElements[2].getMethodName() + " on " + object.getClass().getSimpleName() + " " + SerializationUtils.toJson(object), new UnauthorizedException());
	}

	public static Response buildForbiddenResponse(final String user, final Object object) {
		logUserDoesNotHavePermissions(user, object);
		return buildForbiddenResponse();
	}

	public static Response buildForbiddenResponse() {
		// Status 403 with the translation key userDoesNotHavePermissions, which toResponse also
		// logs at error level.
		return toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
	}

	public static Response toResponse(String key, Response.Status status) {
		return toResponse(key, (Map<String,String>)null, status);
	}

	public static Response toResponse(String key, Map<String,String> values, Response.Status status) {
		LOGGER.error("Error Key: " + key+mapToString(values));

		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Map<String,String> values,Exception e) {
		LOGGER.error("Error Key: " + key+mapToString(values),e);

		// A null map is replaced with a new one, while a caller's map is changed in place by the
		// added "exception" entry.
		values = values==null?new HashMap<>():values;
		values.put("exception", getExceptionPrintableMessage(e));
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Exception e) {
		return toResponse(key, e, Response.Status.INTERNAL_SERVER_ERROR);
	}

	public static Response toResponse(String key, Exception e, Response.Status status) {
		Map<String,String> values = new LinkedHashMap<>();
		// Unlike the other exception overloads, this one does not log, and it puts the simple
		// class name before each level's text, for example "IOException: disk full".
		values.put("exception", getExceptionPrintableMessage(e, true));

		return Response.status(status)
				.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Map<String,String> values,Exception e, Response.Status status) {
		LOGGER.error("Error Key: " + key+mapToString(values),e);

		values = values==null?new HashMap<>():values;
		values.put("exception", getExceptionPrintableMessage(e));
		return Response.status(status)
				.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Object fromResponse(Response response){
		Object responseEntity = response.getEntity();

		// Translation entities are passed through unchanged for the caller to render.
		if(responseEntity instanceof TranslationResponseStatus){
			return responseEntity;
		}

		//If it has a proper response status from some rest API server, return the actual readable message
		if(responseEntity instanceof ResponseStatus){
			ResponseStatus responseStatus = (ResponseStatus)responseEntity;
			String message = "";
			// Example: title "Bad Request" and message "id missing" give "Bad Request: id
			// missing".
			if(responseStatus.getTitle()!=null){
				message = responseStatus.getTitle()+": ";
			}

			message += responseStatus.getMessage();

			return message;
		}

		// Any other entity falls back to the HTTP reason phrase, such as "Not Found".
		return response.getStatusInfo().getReasonPhrase();
	}

}
