/*
 * Builds the JSON body for an Anthropic model call on Bedrock from a GenAiRequest. The request
 * object is itself an ordered map whose entries become top-level JSON fields. The constructor
 * fills in anthropic_version, an optional system list and messages; the caller then adds
 * max_tokens and extra options through the setters, which write into the same map.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockContentElement;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockDataSource;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Extends LinkedHashMap so insertion order is kept: anthropic_version first, then system when
 * present, then messages, then any later settings.
 */
public class AnthropicRequest extends LinkedHashMap<String, Object>
{
	public AnthropicRequest(GenAiRequest genAiRequest) throws GenAiException
	{
		super();

		// Put first, so it leads the map; setOption with the same key can replace it.
		put("anthropic_version", "bedrock-2023-05-31");

		List<AnthropicMessage> messages = new ArrayList<>();
		for (GenAiMessage genAiMessage : genAiRequest.getMessages())
		{
			// Checked inside the loop, so a request with a schema is rejected only when it has at
			// least one message.
			if (genAiRequest.getJsonSchema() != null && !genAiRequest.getJsonSchema().isEmpty())
			{
				throw new GenAiException("Anthropic Gen AI implementation does not support JSON Schema");
			}

			AnthropicMessage anthropicMessage = new AnthropicMessage();
			anthropicMessage.setRole(genAiMessage.getRole());

			// Compose content from text and images
			List<BedrockContentElement> content = new ArrayList<>();
			// Null or empty text adds no text element, so a message with only images still goes
			// through.
			if (genAiMessage.getContent() != null && genAiMessage.getContent().length() > 0)
			{
				BedrockContentElement textContentElement = new BedrockContentElement();
				textContentElement.setType("text");
				textContentElement.setText(genAiMessage.getContent());

				// System messages go into the top-level "system" list instead of the messages
				if (genAiMessage.getRole().equals("system"))
				{
					// The system list is created on the first system text and reused after that,
					// so several system messages become several text elements in their original
					// order.
					ArrayList<Object> system;
					if (get("system") == null)
					{
						system = new ArrayList<>();
						put("system", system);
					}
					else
					{
						system = (ArrayList<Object>) get("system");
					}

					system.add(textContentElement);
				}
				else
				{
					content.add(textContentElement);
				}
			}

			// Images are added for every role, including system. A system message with images
			// keeps its text in the top-level list and puts its images in an entry under messages.
			if (genAiMessage.getImages() != null && genAiMessage.getImages().size() > 0)
			{
				for (DataElement dataElement : genAiMessage.getImages())
				{
					BedrockContentElement imageContentElement = new BedrockContentElement();
					imageContentElement.setType("image");
					imageContentElement.setSource(
							new BedrockDataSource("base64", dataElement.getMediaType(), dataElement.getData())
					);

					content.add(imageContentElement);
				}
			}

			// A message with no content elements is dropped; this covers one with no text and no
			// images, and a system message with only text.
			if (!content.isEmpty())
			{
				anthropicMessage.setContent(content);
				messages.add(anthropicMessage);
			}
		}

		put("messages", messages);
	}

	/**
	 * The int is boxed to Integer on put, which is the type getMaxTokens casts back to.
	 */
	public void setMaxTokens(int maxTokens)
	{
		put("max_tokens", maxTokens);
	}

	/**
	 * Returns null until setMaxTokens, or an option named max_tokens, stores a value.
	 */
	public Integer getMaxTokens()
	{
		return (Integer) get("max_tokens");
	}

	/**
	 * Writes any key at the top level, so it can replace the fields built in the constructor.
	 */
	public void setOption(String name, Object value)
	{
		put(name, value);
	}
}
