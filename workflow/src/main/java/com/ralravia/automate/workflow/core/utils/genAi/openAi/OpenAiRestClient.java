/*
 * Named REST client that adds nothing to GenericRestClient, used for model listing.
 */
package com.ralravia.automate.workflow.core.utils.genAi.openAi;

import com.ralravia.automate.workflow.core.execution.script.GenericRestClient;

public class OpenAiRestClient extends GenericRestClient {

    public OpenAiRestClient(String name) {
        super(name);
    }
}
