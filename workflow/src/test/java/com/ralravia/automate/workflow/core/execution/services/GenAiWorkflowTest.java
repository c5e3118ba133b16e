package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.stubs.genai.GenAiStandIn;
import com.ralravia.automate.utils.models.api.genai.GenAiProtocol;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.GenAiConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiExtractEntitiesOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiPromptOnDocumentSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiPromptOnDocumentsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiPromptOnImagesOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiTranscribeFilesOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiTranscribeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.TagItemsOperation;
import com.ralravia.automate.workflow.core.execution.options.genai.ResultsLocation;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class GenAiWorkflowTest {

    @Test
    void genAiOperationsReachTheirResultsOnAnOpenAiCompatibleService(@TempDir Path temp) throws Exception {
        // A 2x2 PNG is written once for the folder transcription. A copy under evidence is
        // expected to be a case item named scan.png.
        Path images = Files.createDirectories(temp.resolve("images"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", images.resolve("scan.png").toFile());
        Files.createDirectories(temp.resolve("evidence"));
        Files.copy(images.resolve("scan.png"), temp.resolve("evidence/scan.png"));
        try (GenAiStandIn genAi = new GenAiStandIn(GenAiStandIn.Protocol.OPENAI, 0, "key1");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "Budget approved on 2026-12-01\nask ann@example.com")) {
            GenAiConfigureConnectionOperation configure = connectOverOpenAi(support, genAi);
            GenAiConfigureConnectionOperation missing = new GenAiConfigureConnectionOperation();
            missing.genAiServiceId = "none";
            // An unknown service id soft-fails. The configure that follows replaces it.
            missing.softFail = true;
            GenAiPromptOnDocumentsOperation prompt = new GenAiPromptOnDocumentsOperation();
            prompt.scope = "name:memo.txt";
            GenAiExtractEntitiesOperation extract = new GenAiExtractEntitiesOperation();
            extract.scope = "name:memo.txt";
            // CUSTOM_METADATA puts the entities under GenAI|Entities|<type>.
            extract.resultsLocation = ResultsLocation.CUSTOM_METADATA;
            GenAiPromptOnDocumentSetOperation set = new GenAiPromptOnDocumentSetOperation();
            set.scope = "name:memo.txt";
            set.contentLocation = SourceTextLocation.TEXT;
            GenAiPromptOnImagesOperation onImages = new GenAiPromptOnImagesOperation();
            GenAiTranscribeItemsOperation transcribe = new GenAiTranscribeItemsOperation();
            transcribe.scope = "name:scan.png";
            GenAiTranscribeFilesOperation transcribeFiles = new GenAiTranscribeFilesOperation();
            transcribeFiles.sourceImagesFolder = images.toString();
            transcribeFiles.destinationTextFolder = temp.resolve("text").toString();

            support.run(missing, configure, prompt, extract, set, onImages, transcribe, transcribeFiles);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // The expected answer echoes the MIME type and the size of the PNG, so it is computed
            // from the file.
            String image = "image/png of " + Files.size(images.resolve("scan.png")) + " bytes";
            assertEquals(List.of("6 words. First line: Budget approved on 2026-12-01", "2026-12-01", "ann@example.com"),
                    support.metadata("name:memo.txt", "GenAI|Risk", "GenAI|Entities|Date", "GenAI|Entities|Email Address"));
            // The document-set answer lands on an item named "Analysis", not on memo.txt.
            assertEquals(List.of("6 words. First line: Budget approved on 2026-12-01"), support.metadata("name:Analysis", "GenAI|Summary"));
            // GenAI|Transcription|1 holds the answer for page 1.
            assertEquals(List.of(image, image), support.metadata("name:scan.png", "GenAI|Description", "GenAI|Transcription|1"));
            assertEquals(image, Files.readString(temp.resolve("text/scan.txt")).trim());
        }
    }

    @Test
    void promptOnImagesAnswersAllPagesOfARenderedItemInOneRequest(@TempDir Path temp) throws Exception {
        try (GenAiStandIn genAi = new GenAiStandIn(GenAiStandIn.Protocol.OPENAI, 0, "key1");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "Budget approved")) {
            GenAiConfigureConnectionOperation configure = connectOverOpenAi(support, genAi);
            GenAiPromptOnImagesOperation onImages = new GenAiPromptOnImagesOperation();
            onImages.scope = "name:memo.txt";
            // With the prompt not repeated per page, every page goes in one request. Only the
            // start of the answer is checked.
            onImages.repeatPromptForEachPage = false;

            support.run(configure, onImages);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Object description = support.metadata("name:memo.txt", "GenAI|Description").get(0);
            assertTrue(String.valueOf(description).startsWith("image/png of "), String.valueOf(description));
        }
    }

    @Test
    void promptOnDocumentSetUntagsItemsThatNoLongerFail(@TempDir Path temp) throws Exception {
        try (GenAiStandIn genAi = new GenAiStandIn(GenAiStandIn.Protocol.OPENAI, 0, "key1");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "Budget approved")) {
            GenAiConfigureConnectionOperation configure = connectOverOpenAi(support, genAi);
            TagItemsOperation failedBefore = new TagItemsOperation();
            failedBefore.scope = "name:memo.txt";
            // The tag is put on before the run. A successful document-set prompt must remove it,
            // so the search below comes back empty.
            failedBefore.tagName = "Automate|Failed Items|GenAI";
            GenAiPromptOnDocumentSetOperation set = new GenAiPromptOnDocumentSetOperation();
            set.scope = "name:memo.txt";
            set.contentLocation = SourceTextLocation.TEXT;

            support.run(failedBefore, configure, set);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(List.of(), support.names("tag:\"Automate|Failed Items|GenAI\""));
        }
    }

    @ParameterizedTest
    @EnumSource(value = GenAiProtocol.class, names = {"OPEN_AI", "OLLAMA", "BEDROCK_ANTHROPIC", "BEDROCK_CONVERSE"})
    void promptOnDocumentsIsAnsweredOverEachProtocol(GenAiProtocol protocol, @TempDir Path temp) throws Exception {
        // OPEN_AI here is an Azure OpenAI deployment signed in by its api-key header; Bedrock requests are signed (SigV4)
        GenAiStandIn.Protocol standIn = protocol == GenAiProtocol.OPEN_AI ? GenAiStandIn.Protocol.AZURE
                : protocol == GenAiProtocol.OLLAMA ? GenAiStandIn.Protocol.OLLAMA : GenAiStandIn.Protocol.BEDROCK;
        try (GenAiStandIn genAi = new GenAiStandIn(standIn, 0, "key1");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "Budget approved")) {
            support.licenceInfo.getModules().add("GEN_AI");
            GenAiService service = service(protocol, genAi.url("gpt"), "key1");
            // The Azure deployment reads the key from an api-key header in place of the default
            // bearer token. Ollama keeps the bearer token.
            if (protocol == GenAiProtocol.OPEN_AI) {
                service.setAuthenticationMethod(ThirdPartyAuthenticationMethod.CUSTOM_HEADER);
                service.getUserCredential().setProperties(Map.of("api-key", "key1"));
            } else if (standIn == GenAiStandIn.Protocol.BEDROCK) {
                // For Bedrock the username and password carry the signing key pair.
                service.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
                service.getUserCredential().setUsername("key1");
                service.getUserCredential().setPassword("secret");
            }
            support.thirdPartyServices.put("gen", service);
            GenAiConfigureConnectionOperation configure = new GenAiConfigureConnectionOperation();
            configure.genAiServiceId = "gen";
            GenAiPromptOnDocumentsOperation prompt = new GenAiPromptOnDocumentsOperation();
            prompt.scope = "name:memo.txt";

            support.run(configure, prompt);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // "Budget approved" has 2 words, and the same answer is expected over every protocol.
            assertEquals(List.of("2 words. First line: Budget approved"), support.metadata("name:memo.txt", "GenAI|Risk"));
        }
    }

    @Test
    void aReplyWithoutUsageIsStoredAndItsNumbersStayNumbers(@TempDir Path temp) throws Exception {
        // an OpenAI-compatible server that sends no usage section with its completion
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply has no usage section. Its content is a JSON string whose Amount is the
            // number 2000.
            byte[] body = ("{\"id\":\"c1\",\"object\":\"chat.completion\",\"created\":1700000000,\"model\":\"stand-in\",\"choices\":[{\"index\":0,"
                    + "\"message\":{\"role\":\"assistant\",\"content\":\"{\\\"Amount\\\": 2000}\"},\"finish_reason\":\"stop\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is fixed from the body bytes before they are written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "Budget approved")) {
            support.licenceInfo.getModules().add("GEN_AI");
            support.thirdPartyServices.put("gen", service(GenAiProtocol.OPEN_AI, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1", "key1"));
            GenAiConfigureConnectionOperation configure = new GenAiConfigureConnectionOperation();
            configure.genAiServiceId = "gen";
            GenAiPromptOnDocumentsOperation prompt = new GenAiPromptOnDocumentsOperation();
            prompt.scope = "name:memo.txt";

            support.run(configure, prompt);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // 2000L shows the value is stored as a number, not as the text "2000".
            assertEquals(List.of(2000L), support.metadata("name:memo.txt", "GenAI|Risk|Amount"));
        } finally {
            // The server is stopped in finally, so it also stops when an assertion fails.
            server.stop(0);
        }
    }

    /** Licenses the GenAI modules and answers the connection to the stand-in over the OpenAI protocol. */
    private static GenAiConfigureConnectionOperation connectOverOpenAi(WorkflowTestSupport support, GenAiStandIn genAi) {
        // GEN_AI_EXPERIMENTAL is licensed along with GEN_AI for the wider set of operations in
        // these tests.
        support.licenceInfo.getModules().addAll(List.of("GEN_AI", "GEN_AI_EXPERIMENTAL"));
        support.thirdPartyServices.put("gen", service(GenAiProtocol.OPEN_AI, genAi.url("stand-in"), "key1"));
        GenAiConfigureConnectionOperation configure = new GenAiConfigureConnectionOperation();
        configure.genAiServiceId = "gen";
        return configure;
    }

    /**
     * Bearer-token service with an 8000-token context window. Callers switch the authentication
     * method where a protocol needs another.
     */
    private static GenAiService service(GenAiProtocol protocol, String url, String key) {
        GenAiService service = new GenAiService(url);
        // The id matches the "gen" key and genAiServiceId used by every test.
        service.setId("gen");
        service.setName("Stand-in");
        service.setModel("stand-in");
        service.setProtocol(protocol);
        service.setContextWindow(8000);
        service.setAuthenticationMethod(ThirdPartyAuthenticationMethod.BEARER_TOKEN);
        GenAiUserCredential credential = new GenAiUserCredential();
        credential.setToken(key);
        service.setUserCredential(credential);
        return service;
    }
}
