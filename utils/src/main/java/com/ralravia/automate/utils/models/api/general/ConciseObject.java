/*
 * Carries a short summary of an object for API responses: its id, name, notes, execution state,
 * description and type, exposed through Jackson-annotated accessors with Swagger schema examples.
 * The name, notes and description setters pass their input through getConciseString, so stored
 * text is capped in length and empty strings become null. The id, type and execution state are
 * stored exactly as given.
 */
package com.ralravia.automate.utils.models.api.general;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.media.Schema;

public class ConciseObject
{
	/**
	 * Longer text keeps this many characters plus a three-dot suffix, so a stored value is at most
	 * 103 characters.
	 */
	private static final int MAX_TEXT_LENGTH = 100;

	@Schema(
			description = "ID", example = "11111111-1111-1111-1111-111111111111"
	)
	private String id;

	@Schema(
			description = "Name", example = "Sample Object Name"
	)
	private String name;

	@Schema(
			description = "Notes", example = "This object has notes"
	)
	private String notes;

	@Schema(
			description = "Execution State"
	)
	private ExecutionState executionState;

	@Schema(
			description = "Description", example = "This object has a description"
	)
	private String description;

	@Schema(
			description = "Type", example = "Service type"
	)
	private String type;

	@JsonProperty
	public String getId()
	{
		return this.id;
	}

	@JsonProperty
	public void setId( String id )
	{
		this.id = id;
	}

	@JsonProperty
	public String getName()
	{
		return this.name;
	}

	@JsonProperty
	public void setName( String name )
	{
		this.name = getConciseString( name );
	}

	@JsonProperty
	public String getNotes()
	{
		return this.notes;
	}

	@JsonProperty
	public void setNotes( String notes )
	{
		this.notes = getConciseString( notes );
	}

	@JsonProperty
	public ExecutionState getExecutionState()
	{
		return this.executionState;
	}

	@JsonProperty
	public void setExecutionState( ExecutionState executionState )
	{
		this.executionState = executionState;
	}

	@JsonProperty
	public String getDescription()
	{
		return this.description;
	}

	@JsonProperty
	public void setDescription( String description )
	{
		this.description = getConciseString( description );
	}

	/**
	 * Null and empty input both return null, so the two cannot be told apart after storage. For
	 * example, a 150-character value becomes its first 100 characters followed by "...".
	 */
	private String getConciseString( final String value )
	{
		if( value == null )
		{
			return null;
		}

		if( value.isEmpty() )
		{
			return null;
		}

		if( value.length() > MAX_TEXT_LENGTH )
		{
			return value.substring( 0, MAX_TEXT_LENGTH ) + "...";
		}

		return value;
	}

	public String getType()
	{
		return this.type;
	}

	@JsonProperty
	public void setType( String type )
	{
		this.type = type;
	}
}
