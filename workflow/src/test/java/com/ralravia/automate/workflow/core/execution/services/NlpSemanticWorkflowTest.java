package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.stubs.nlp.NlpStandIn;
import com.ralravia.automate.stubs.semantic.SemanticStandIn;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.AnalyzeWithNlpOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNlpConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.SemanticConfigureOperation;
import com.ralravia.automate.workflow.core.execution.operations.SemanticFindSimilarItemsOperation;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NlpSemanticWorkflowTest {

    @Test
    void nlpConnectionSignsInWithTheApiTokenAndTheAnalysisAddsNamedEntities(@TempDir Path temp) throws Exception {
        try (NlpStandIn nlp = new NlpStandIn(0);
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget, ask jane@example.com", "note.txt", "budget")) {
            support.licenceInfo.getModules().add("NLP");
            NlpService service = new NlpService();
            service.setId("nlp");
            service.setName("NLP");
            service.setUrl(nlp.url());
            service.setFeedsApiUrl(nlp.url());
            NlpUserCredential credential = new NlpUserCredential();
            credential.setToken(nlp.apiToken());
            service.setUserCredential(credential);
            // This service shares the real token but points at another host.
            NlpService otherHost = new NlpService();
            otherHost.setId("other");
            otherHost.setName("Other");
            otherHost.setUrl("http://localhost:1");
            otherHost.setFeedsApiUrl("http://localhost:1");
            otherHost.setUserCredential(credential);
            support.thirdPartyServices.put("nlp", service);
            support.thirdPartyServices.put("other", otherHost);
            // The host mismatch soft-fails, so the correct configure still runs.
            ConfigureNlpConnectionOperation wrongHost = new ConfigureNlpConnectionOperation();
            wrongHost.nlpServiceId = "other";
            wrongHost.softFail = true;
            ConfigureNlpConnectionOperation configure = new ConfigureNlpConnectionOperation();
            configure.nlpServiceId = "nlp";
            AnalyzeWithNlpOperation analyze = new AnalyzeWithNlpOperation();
            analyze.includeNamedEntities = true;

            support.run(wrongHost, configure, analyze);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // the token names the stand-in's host, which the other service's URLs do not
            assertTrue(support.execution.getExecutionLog().contains("Invalid hostname: 127.0.0.1, localhost"), support.execution.getExecutionLog());
            // A successful configure exposes the feeds URL as {wfn_nlp_feeds_url}.
            assertEquals(nlp.url(), support.execution.getExecutionContext().evalParameters("{wfn_nlp_feeds_url}", null));
            assertTrue(support.execution.getExecutionLog().contains("Enriched count: 2 items"), support.execution.getExecutionLog());
            // Named entities are searched as "type;value".
            assertEquals(List.of("memo.txt"), support.names("named-entities:\"email;jane@example.com\""));
        }
    }

    @Test
    void semanticConfigureReachesTheServiceBeforeFindingSimilarItems(@TempDir Path temp) throws Exception {
        try (SemanticStandIn semantic = new SemanticStandIn(0, "text-embeddings", "image-embeddings");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget approved", "note.txt", "budget approved")) {
            support.licenceInfo.getModules().addAll(List.of("SEMANTIC", "SEMANTIC_TEXT_SEARCH"));
            SemanticService service = new SemanticService(semantic.url());
            service.setId("semantic");
            service.setName("Semantic");
            service.setUrl(semantic.url());
            support.thirdPartyServices.put("semantic", service);
            SemanticConfigureOperation missing = new SemanticConfigureOperation();
            // This configure names an unknown service id and soft-fails before the correct one
            // runs.
            missing.useSemanticService = true;
            missing.semanticServiceId = "none";
            missing.softFail = true;
            SemanticConfigureOperation configure = new SemanticConfigureOperation();
            configure.useSemanticService = true;
            configure.semanticServiceId = "semantic";
            SemanticFindSimilarItemsOperation similar = new SemanticFindSimilarItemsOperation();
            similar.scope = "name:memo.txt";

            support.run(missing, configure, similar);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertTrue(support.execution.getExecutionLog().contains("Semantic service: Semantic"), support.execution.getExecutionLog());
            // Both files hold the same text, so searching from memo.txt is expected to tag one
            // item.
            assertTrue(support.execution.getExecutionLog().contains("Tag count: 1"), support.execution.getExecutionLog());
        }
    }
}
