/*
 * Models a webhook trigger with an HTTP verb, a signature key, an access key, a URL, and a
 * response body, code and headers. equals and hashCode both cover every field except url, so two
 * triggers that differ only in URL compare equal and hash alike. clone gives a copy with its own
 * header list, and Schedule.clone relies on it to copy its trigger.
 */
package com.ralravia.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class WebhookTrigger extends Trigger implements Serializable,Cloneable {
	
	@Schema(description = "HTTP Verb")
	private HttpVerb httpVerb;

	@Schema(description = "Webhook Signature Key", example = "I7zG7gm1O8EGIbv8bpRA2qYZkJsCBUMM")
	private String signatureKey;

	@Schema(description = "Path")
	private String accessKey;

	@Schema(description = "URL")
	private String url;
	
	@Schema(description = "Response Body")
	private String body;
	
	@Schema(description = "Response Code", example = "200")
	private Integer responseCode;

	@Schema(description = "Response Headers")
	private List<WebhookTriggerHeader> headers;

	public HttpVerb getHttpVerb() {
		return httpVerb;
	}

	public void setHttpVerb(HttpVerb httpVerb) {
		this.httpVerb = httpVerb;
	}

	public String getSignatureKey() {
		return signatureKey;
	}

	public void setSignatureKey(String signatureKey) {
		this.signatureKey = signatureKey;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Creates and keeps an empty list on first read, so callers can add headers without a null
	 * check; equals and hashCode read the field directly, so a trigger still holding null is not
	 * equal to one holding this empty list.
	 */
	public List<WebhookTriggerHeader> getHeaders() {
		if ( headers == null ) {
			headers = new ArrayList<WebhookTriggerHeader>();
		}

		return headers;
	}

	public void setHeaders(List<WebhookTriggerHeader> headers) {
		this.headers = headers;
	}
	
    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == null )
        {
            return false;
        }
        if ( obj == this )
        {
            return true;
        }
        if ( obj.getClass() != getClass() )
        {
            return false;
        }
        final WebhookTrigger webhookTrigger = (WebhookTrigger) obj;
        final EqualsBuilder equalsBuilder = new EqualsBuilder()
            .append( this.httpVerb, webhookTrigger.httpVerb )
            .append( this.accessKey, webhookTrigger.accessKey );
        
		// If exactly one side has a key, appending true against false forces the result to false;
		// if both are null nothing is appended and the keys count as matching.
		if ( ( this.signatureKey == null && webhookTrigger.signatureKey != null ) ||
			 ( this.signatureKey != null && webhookTrigger.signatureKey == null ) ){

			equalsBuilder.append( true, false );
		} else if ( this.signatureKey != null && webhookTrigger.signatureKey != null ) {
			equalsBuilder.append( this.signatureKey, webhookTrigger.signatureKey );
		}

        equalsBuilder.append( this.body, webhookTrigger.body );
        equalsBuilder.append( this.responseCode, webhookTrigger.responseCode );
        equalsBuilder.append( this.headers, webhookTrigger.headers );

    	return equalsBuilder.isEquals();
    }
	
	/**
	 * Object.clone copies the fields shallowly, so the header list is replaced with a new one to
	 * keep later adds and removes on either copy apart; the header objects themselves stay shared.
	 */
	@Override
	public WebhookTrigger clone(){
		try 
		{
			final WebhookTrigger trigger = (WebhookTrigger) super.clone();
			trigger.headers = new ArrayList<WebhookTriggerHeader>();
			// A null header list in the source becomes an empty list in the copy.
			if ( headers != null ) {
				trigger.headers.addAll(headers);
			}

			return trigger;
		}
		catch ( final CloneNotSupportedException ex )
		{
			return null;
		}
	}
	
	@Override
    public int hashCode() 
    {
		// Starts at 7 and folds in each field as 31 * hash + fieldHash, with null counting as 0;
		// with every field null the result is 7 × 31^6, which wraps in int arithmetic to
		// 1917558471.
		int hash = 7;
		hash = 31 * hash + ( this.httpVerb == null ? 0 : this.httpVerb.hashCode() );
		hash = 31 * hash + ( this.signatureKey == null ? 0 : this.signatureKey.hashCode() );
		hash = 31 * hash + ( this.accessKey == null ? 0 : this.accessKey.hashCode() );
		hash = 31 * hash + ( this.body == null ? 0 : this.body.hashCode() );
		hash = 31 * hash + ( this.responseCode == null ? 0 : this.responseCode.hashCode() );
		hash = 31 * hash + ( this.headers == null ? 0 : this.headers.hashCode() );

		return hash;
    }
}
