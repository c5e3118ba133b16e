package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiUsage;
import com.ralravia.automate.workflow.core.utils.genAi.InvalidModelGenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockClient;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockContentElement;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Client for Anthropic models invoked through Bedrock; model listing is limited to IDs containing
 * "anthropic".
 */
public class AnthropicClient extends BedrockClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AnthropicClient.class);

	public AnthropicClient(GenAiService genAiService)
	{
		super(genAiService);
	}

	@Override
	public List<GenAiModel> getAvailableModels()
	{
		return getAvailableModels("anthropic");
	}

	@Override
	protected GenAiResponse getResponseInternal(GenAiRequest request) throws IOException
	{
		// The request rejects a JSON schema, as Anthropic does not support it
		AnthropicRequest anthropicRequest = new AnthropicRequest(request);

		// If we do not have max_tokens option set explicitly, default it to 128K
		if (anthropicRequest.getMaxTokens() == null)
		{
			// Bedrock requires max_tokens for Anthropic, so a missing value is filled with 128000.
			anthropicRequest.setMaxTokens(128000);
		}

		// Set any global custom model parameters from genAiService options
		if (genAiService.getCustomParameters() != null)
		{
			// Values that parse as JSON are sent as their parsed type (numbers, booleans,
			// objects); anything else is sent as the raw string.
			for (Map.Entry<String, String> entry : genAiService.getCustomParameters().entrySet())
			{
				Object optionValue;
				try
				{
					optionValue = SerializationUtils.fromJson(entry.getValue());
				}
				catch (JsonSyntaxException e)
				{	// That means string is not JSON-serialized, so treat it as string
					optionValue = entry.getValue();
				}
				anthropicRequest.setOption(entry.getKey(), optionValue);
			}
		}

		// Set request-specific options sent from script, if any
		// If option is already defined as service custom parameter, it will be overwritten with the request-specific value
		if (request.getOptions() != null)
		{
			// Applied after service parameters so request options win on name clashes. Any option,
			// including max_tokens or messages, can overwrite fields built from the request.
			request.getOptions().forEach(anthropicRequest::setOption);
		}

		// Get model ID from genAiService for calling /model/{model}/invoke endpoint
		String endpoint = "/model/" + genAiService.getModel() + "/invoke";

		Response response = restClient.post(endpoint, anthropicRequest);
		raiseForStatus(response);
		AnthropicResponse anthropicResponse = response.getObject(AnthropicResponse.class);

		// A missing id is treated as an error body. GenAiException from the message is rethrown;
		// any parsing failure falls through to the generic error carrying the raw text.
		if (anthropicResponse.getId() == null)
		{
			try
			{
				Map<String, Object> errorResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
				if (errorResponse.containsKey("message"))
				{
					String message = String.valueOf(errorResponse.get("message"));

					// Invalid model IDs get their own exception type so callers can tell them
					// apart from other failures.
					if (response.status_code == 400 && message.contains("model identifier is invalid"))
					{
						throw new InvalidModelGenAiException(message);
					}
					else
					{
						throw new GenAiException(message);
					}
				}
			}
			catch (GenAiException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// If the response is neither a valid Anthropic response nor a valid error object, we cannot parse it
			}

			throw new GenAiException("Cannot invoke model.\n" + response.text);
		}

		GenAiResponse genAiResponse = new GenAiResponse();
		genAiResponse.setCreatedAt(DateTime.now().getMillis());
		genAiResponse.setModel(anthropicResponse.getModel());

		// Only the first content block is used; an empty content list would throw here.
		GenAiMessage genAiMessage = new GenAiMessage(anthropicResponse.getRole(), anthropicResponse.getContent().get(0).getText());
		genAiResponse.setMessage(genAiMessage);

		GenAiUsage genAiUsage = new GenAiUsage();
		genAiUsage.setCompletionTokens(anthropicResponse.getUsage().getOutputTokens());
		genAiUsage.setPromptTokens(anthropicResponse.getUsage().getInputTokens());
		genAiResponse.setUsage(genAiUsage);

		return genAiResponse;
	}
}
