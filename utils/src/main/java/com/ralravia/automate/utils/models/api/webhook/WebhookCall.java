/*
 * Records one delivery attempt of a webhook call: attempt number, request and response times as
 * epoch values, headers, body and HTTP status. isInProgress and isSuccessful derive their state
 * from those fields, and JsonIgnore keeps both out of JSON.
 */
package com.ralravia.automate.utils.models.api.webhook;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebhookCall implements Cloneable {

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	@Schema(description = "Call ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Call Attempt Number", example = "3")
	private int attemptNumber;

	@Schema(description = "Response Status Code", example = "202")
	private int responseStatus;

	@Schema(description = "Request Time (Epoch)", example = "1641034800000")
	private Long requestEpoch;

	@Schema(description = "Request Headers")
	private String requestHeaders;

	@Schema(description = "Response Headers")
	private String responseHeaders;

	@Schema(description = "Response Body")
	private String responseBody;
	
	@Schema(description = "Response Time (Epoch)", example = "1641034800000")
	private Long responseEpoch;

	/**
	 * A field-by-field copy is enough here because every field is a primitive, a Long or a String,
	 * none of which can be changed in place. The catch branch returns null, but since the class
	 * implements Cloneable, Object.clone does not throw for it.
	 */
	@Override
	public WebhookCall clone() {
		try
		{
			return (WebhookCall)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public static InternationalizationUtils getIu()
	{
		return iu;
	}

	public int getAttemptNumber()
	{
		return attemptNumber;
	}

	public void setAttemptNumber(int attemptNumber)
	{
		this.attemptNumber = attemptNumber;
	}

	public Long getRequestEpoch()
	{
		return requestEpoch;
	}

	public void setRequestEpoch(Long requestEpoch)
	{
		this.requestEpoch = requestEpoch;
	}

	public int getResponseStatus()
	{
		return responseStatus;
	}

	public void setResponseStatus(int responseStatus)
	{
		this.responseStatus = responseStatus;
	}

	public String getRequestHeaders()
	{
		return requestHeaders;
	}

	public void setRequestHeaders(String requestHeaders)
	{
		this.requestHeaders = requestHeaders;
	}

	public String getResponseHeaders()
	{
		return responseHeaders;
	}

	public void setResponseHeaders(String responseHeaders)
	{
		this.responseHeaders = responseHeaders;
	}

	public String getResponseBody()
	{
		return responseBody;
	}

	public void setResponseBody(String responseBody)
	{
		this.responseBody = responseBody;
	}
	
	public Long getResponseEpoch()
	{
		return responseEpoch;
	}

	public void setResponseEpoch(Long responseEpoch)
	{
		this.responseEpoch = responseEpoch;
	}

	/**
	 * True until both request and response times are set; a call that has a response time but no
	 * request time still counts as in progress.
	 */
	@JsonIgnore
	public boolean isInProgress() {
		return requestEpoch == null || responseEpoch == null;
	}

	/**
	 * True only for 200 through 299, e.g. 202 passes and 301 fails; the default 0 of a status that
	 * was never set counts as unsuccessful, even for a call still in progress.
	 */
	@JsonIgnore
	public boolean isSuccessful() {
		return responseStatus >= 200 && responseStatus <= 299;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
