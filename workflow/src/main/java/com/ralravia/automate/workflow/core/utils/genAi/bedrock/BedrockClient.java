/*
 * Lists the Bedrock models usable for text generation, and sets up the REST client that subclasses
 * share. The constructor builds a BedrockRestClient whose base URL is the runtime form of the
 * service URL. getAvailableModels briefly points that same client at the non-runtime host, fetches
 * the foundation and custom model lists, and passes each JSON body to parseBedrockModelsResponse
 * to be filtered. The base URL lives on restClient and is used by both kinds of call, so the
 * listing switches it and then restores it before it returns.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiClient;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BedrockClient extends GenAiClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BedrockClient.class);
	private static final String BEDROCK_URL_PREFIX = "https://bedrock.";
	private static final String BEDROCK_RUNTIME_URL_PREFIX = "https://bedrock-runtime.";

	/**
	 * Created once per client; its base URL is the runtime host except while getAvailableModels
	 * runs.
	 */
	protected BedrockRestClient restClient;

	public BedrockClient(GenAiService genAiService)
	{
		super(genAiService);

		// Init REST client
		restClient = new BedrockRestClient(genAiService);
		// setFingerprints is called only when the service lists at least one fingerprint; a null
		// or empty list leaves it uncalled.
		if (genAiService.getWhitelistedCertFingerprints() != null && !genAiService.getWhitelistedCertFingerprints().isEmpty())
			restClient.setFingerprints(genAiService.getWhitelistedCertFingerprints());
		// For all REST API calls we use bedrock-runtime endpoint
		restClient.setBaseUrl(genAiService.getUrl().replace(BEDROCK_URL_PREFIX, BEDROCK_RUNTIME_URL_PREFIX));
	}

	/**
	 * Collects foundation models first and custom models second, without removing duplicates. A
	 * failure in either call is logged and the other call still adds its models, so the result may
	 * be empty but is never null. Because both calls catch Exception, the base URL restore is
	 * reached after any exception.
	 */
	protected List<GenAiModel> getAvailableModels(String filter)
	{
		List<GenAiModel> models = new ArrayList<>();

		// For models endpoints we need to switch to bedrock endpoint
		String originalBaseUrl = restClient.getBaseUrl();
		restClient.setBaseUrl(originalBaseUrl.replace(BEDROCK_RUNTIME_URL_PREFIX, BEDROCK_URL_PREFIX));

		try
		{
			Response response = restClient.get("/foundation-models");
			// Any status other than 200, including other 2xx codes, is only logged as a warning
			// and adds no models.
			if (response.status_code == 200)
			{
				// Expects a JSON object; a parse error or a failed cast falls into the catch
				// below.
				Map<String, Object> bedrockModelsResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
				models.addAll(parseBedrockModelsResponse(bedrockModelsResponse, filter));
			}
			else
			{
				LOGGER.warn("Cannot get foundation models from Bedrock, received HTTP/"+response.status_code);
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Cannot get foundation models from Bedrock", e);
		}

		// Runs whatever the outcome of the foundation-model call.
		try
		{
			Response response = restClient.get("/custom-models");
			if (response.status_code == 200)
			{
				Map<String, Object> bedrockModelsResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
				models.addAll(parseBedrockModelsResponse(bedrockModelsResponse, filter));
			}
			else
			{
				LOGGER.warn("Cannot get custom models from Bedrock, received HTTP/"+response.status_code);
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Cannot get custom models from Bedrock", e);
		}

		// Restore original base url
		restClient.setBaseUrl(originalBaseUrl);

		return models;
	}

	/**
	 * Keeps a summary only if all of these hold: its modelId contains the filter (or the filter is
	 * null), its inputModalities include TEXT or IMAGE, and its outputModalities include TEXT. For
	 * example, [IMAGE] in with [TEXT] out is kept, while [TEXT] in with [EMBEDDING] out is
	 * dropped. AnthropicClient passes "anthropic", so any id containing that text passes the
	 * filter. A response without modelSummaries gives an empty list.
	 */
	private List<GenAiModel> parseBedrockModelsResponse(Map<String, Object> bedrockModelsResponse, String filter)
	{
		List<GenAiModel> models = new ArrayList<>();

		if (bedrockModelsResponse.containsKey("modelSummaries"))
		{
			List<Map<String, Object>> modelSummaries = (List<Map<String, Object>>) bedrockModelsResponse.get("modelSummaries");
			for (Map<String, Object> modelSummary : modelSummaries)
			{
				if (modelSummary.containsKey("modelId"))
				{
					boolean isTextInputModel = false;
					boolean isTextOutputModel = false;

					String modelId = String.valueOf(modelSummary.get("modelId"));
					String modelName = null;

					// The display name falls back to the id when the summary has no modelName.
					if (modelSummary.containsKey("modelName"))
						modelName = String.valueOf(modelSummary.get("modelName"));
					else
						modelName = modelId;

					// First, skip all models that doesn't match the filter
					if (filter == null || modelId.contains(filter))
					{
						if (modelSummary.containsKey("inputModalities"))
						{
							List<String> inputModalities = (List<String>) modelSummary.get("inputModalities");
							// Image input counts as acceptable, so a model that takes only images
							// but outputs text is still listed.
							if (inputModalities.contains("TEXT") || inputModalities.contains("IMAGE"))
								isTextInputModel = true;
						}

						if (isTextInputModel)
						{	// Only search for output modality if we know that input is accepted
							if (modelSummary.containsKey("outputModalities"))
							{
								List<String> outputModalities = (List<String>) modelSummary.get("outputModalities");
								if (outputModalities.contains("TEXT"))
									isTextOutputModel = true;
							}

							if (isTextOutputModel)
								models.add(new GenAiModel(modelId, modelName));
						}
					}
				}
			}
		}

		return models;
	}
}
