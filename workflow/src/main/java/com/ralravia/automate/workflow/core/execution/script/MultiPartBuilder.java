package com.ralravia.automate.workflow.core.execution.script;

import java.text.ParseException;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Utility for quickly building a MultiPart object from body parts.
 */
public class MultiPartBuilder
{
	private MultiPart multiPart = new MultiPart();
	
	/**
	 * Adds a new MultiPart to a Mime Multi Part Media Type object.
	 * @param content the contents in string format
	 * @param contentType the content type of the MultiPart
	 * @return the fluent class
	 */
	public MultiPartBuilder addMultiPart(final String content, final String contentType)
	{
		// MediaType.valueOf throws IllegalArgumentException if contentType cannot be parsed.
		this.multiPart.bodyPart(content, MediaType.valueOf(contentType));
		return this;
	}
	
	/**
	 * Adds a new MultiPart to a Mime Multi Part Media Type object.
	 * @param content the contents in string format
	 * @param contentType the content type of the Multi Part
	 * @param contentDispositionHeader the headers for the MultiPart object
	 * @return the fluent class
	 * @throws ParseException if the String disposition header has invalid format
	 */
	public MultiPartBuilder addMultiPart(final String content, final String contentType, final String contentDispositionHeader) throws ParseException
	{
		final BodyPart bodyPart = new BodyPart(content, MediaType.valueOf(contentType));
		// The header is added as given; its format is not checked here.
		bodyPart.getHeaders().add("Content-Disposition", contentDispositionHeader);
		this.multiPart.bodyPart(bodyPart);
		return this;
	}

	/**
	 * Resets the multi part to a new multipart instance.
	 */
	public void reset()
	{
		// Builders handed out by build() keep the old instance, so reset does not alter a
		// MultiPart already returned.
		this.multiPart = new MultiPart();
	}

	/**
	 * Builds and returns a MultiPart.
	 * @return a multi part
	 */
	public MultiPart build()
	{
		// Returns the live instance, not a copy, so parts added afterwards also appear in the
		// returned object.
		return this.multiPart;
	}


}
