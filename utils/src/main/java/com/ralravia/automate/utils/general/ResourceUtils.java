package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.api.response.TranslationResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;

/**
 * Helpers for JAX-RS resources that build URLs that take a reverse proxy into account and turn
 * error responses into exceptions.
 */
public class ResourceUtils
{
	public static final String TAG_TASK_JOB_SUBMISSION = "Job Submission";
	
	public static String getRemoteRequestUrl(HttpServletRequest req) {
		if (req == null) return null;
		// A non-empty X-Forwarded-Base-Uri header wins over the servlet's own request URL, so
		// callers behind a proxy get the address the client used.
		String xForwardedBaseUri = req.getHeader("X-Forwarded-Base-Uri");
		if (xForwardedBaseUri == null || xForwardedBaseUri.isEmpty()) {
			xForwardedBaseUri = req.getRequestURL().toString();
		} 
		return xForwardedBaseUri;
	}
		
	/**
	 * Returns the direct peer address, followed by the forwarded-for and real-IP header values
	 * when present and not equal to what is already recorded; "N/A" for a null request.
	 */
	public static String getRemoteIpAddresses(HttpServletRequest req) {
		if (req == null) return "N/A";
		String ipAddress = req.getRemoteAddr();
		
		String xForwardedFor = req.getHeader("X-Forwarded-For");
		if (xForwardedFor != null && xForwardedFor.length() > 0
				&& !xForwardedFor.equals(ipAddress))
			ipAddress += "," + xForwardedFor; 
		String xRealIp = req.getHeader("X-Real-IP");
		if (xRealIp != null && xRealIp.length() > 0 
				&& !xRealIp.equals(ipAddress)
				&& !xRealIp.equals(xForwardedFor))
			ipAddress += "," + xRealIp;
		return ipAddress;
	}
	
	public static String getSchedulerUrl(HttpServletRequest req, UriInfo uriInfo, boolean ignoreProxy) {
		String proxyUri;
		if (!ignoreProxy) {
			proxyUri = req.getHeader("X-Forwarded-Base-Uri");
			if (proxyUri != null && proxyUri.length() > 0) {
				if (proxyUri.endsWith("/"))
					return proxyUri;
				else
					return proxyUri + "/";
			}
		}
		String baseUri = uriInfo.getBaseUri().toString().replace("/api", "");
		return baseUri;
	}
	
	public static String getBaseUri(HttpServletRequest req, UriInfo uriInfo) {
		String proxyUri = req.getHeader("X-Forwarded-Base-Uri");
		if (proxyUri != null && proxyUri.length() > 0) {
			if (proxyUri.endsWith("/"))
				return proxyUri + "api/";
			else
				return proxyUri + "/api/";
		}
		return uriInfo.getBaseUri().toString();
	}
	
	public static String getProxiedAbsoluteUri(String uri, HttpServletRequest req) {
		String proxyUri = req.getHeader("X-Forwarded-Base-Uri");
		if (proxyUri != null && proxyUri.length() > 0) {
			// A leading slash is dropped so that joining with the proxy base never yields a double
			// slash; without the header the input is returned unchanged.
			if (uri.startsWith("/"))
				uri = uri.substring(1);
			if (proxyUri.endsWith("/"))
				return proxyUri + uri;
			else
				return proxyUri + "/" + uri;
		}
		return uri;
	}
	
	/**
	 * Get the base URI path for the API. Without a proxy header the full base URI is returned.
	 * @param req current HttpServletRequest.
	 * @param uriInfo UriInfo for the current context.
	 * @return the base URI path for the API.
	 */
	public static String getBaseUriPath(HttpServletRequest req, @Context UriInfo uriInfo) {
		String proxyUri = req.getHeader("X-Forwarded-Base-Uri");
		if (proxyUri != null && proxyUri.length() > 0) {
			URI uri = URI.create(req.getHeader("X-Forwarded-Base-Uri"));
			String path = uri.getPath();
			return (path.endsWith("/") ? path : path + "/") + "api/";
		}
		return uriInfo.getBaseUri().toString();
	}
	
	/**
	 * Throw an IOException or a ForbiddenException with some information from this Response. The ForbiddenException is thrown for HTTP 403.
	 * @param response The response.
	 * @throws IOException the exception.
	 */
	public static void throwResponseError(Response response) throws IOException {
		throwResponseError(response, null);
	}
	
	/**
	 * Throw an IOException or a ForbiddenException with some information from this Response. The ForbiddenException is thrown for HTTP 403.
	 * @param response The response.
	 * @param errorMessagePrefix message prefix.
	 * @throws IOException the exception.
	 */
	public static void throwResponseError(Response response, String errorMessagePrefix) throws IOException {
		String errorMessage = getResponseErrorMessage(response, errorMessagePrefix);
		// Only HTTP 403 maps to ForbiddenException; every other status becomes an IOException.
		if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode())
			throw new ForbiddenException(errorMessage);
		else 
			throw new IOException(errorMessage);
	}
	
	/**
	 * Get error message from this response. It handles both outbound and inbound responses.
	 * @param response The response.
	 * @return error message.
	 * @throws IOException if the response entity cannot be read.
	 */
	public static String getResponseErrorMessage(Response response) throws IOException {
		return getResponseErrorMessage(response, null);
	}
	
	/**
	 * Get error message from this response. It handles both outbound and inbound responses.
	 * @param response The response.
	 * @param errorMessagePrefix additional message to give a context for this error.
	 * @return error message.
	 * @throws IOException if the response entity cannot be read.
	 */
	public static String getResponseErrorMessage(Response response, String errorMessagePrefix) throws IOException {
		String error;
		// Outbound responses built locally hold a Java entity rather than a stream, so they are
		// rendered directly instead of through readEntity.
		if (response instanceof OutboundJaxrsResponse)
			error = getEntityAsString((OutboundJaxrsResponse)response);
		else {
			// Buffering lets the entity be read here and still be read again by the caller.
			response.bufferEntity();
			error = response.readEntity(String.class);
		}
		String errorMessage = "";
		if (errorMessagePrefix != null)
			errorMessage += errorMessagePrefix + ", ";
		// Example: prefix "Upload failed", status 500 and body "x" give "Upload failed, HTTP/500
		// x".
		errorMessage += "HTTP/" + response.getStatus() + " " + error;
		return errorMessage;
	}
	
	private static String getEntityAsString(OutboundJaxrsResponse response) throws IOException {
		Object entity = response.getEntity();
		if (entity instanceof TranslationResponseStatus) {
			TranslationResponseStatus responseStatus = (TranslationResponseStatus)entity;
			return SerializationUtils.toDbJson(responseStatus);
		} else {
			// Any entity that is not a TranslationResponseStatus must be a StreamingOutput,
			// otherwise the cast throws ClassCastException.
			StreamingOutput output = (StreamingOutput) response.getEntity();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				output.write(baos);
				return baos.toString("UTF-8");
			}
		}
	}
}
