/*
 * Subclass of GenericRestClient adding nothing beyond the name passed to its constructor.
 */
package com.ralravia.automate.workflow.core.utils.genAi.ollama;

import com.ralravia.automate.workflow.core.execution.script.GenericRestClient;

public class OllamaRestClient extends GenericRestClient {
    public OllamaRestClient(String name) {
        super(name);
    }
}
