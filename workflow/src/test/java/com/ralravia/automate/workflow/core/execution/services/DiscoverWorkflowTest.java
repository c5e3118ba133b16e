package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.stubs.discover.DiscoverStandIn;
import com.ralravia.automate.stubs.elasticsearch.ElasticsearchStandIn;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.AddToProductionSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureDiscoverConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.DiscoverRetrieveMetadataOperation;
import com.ralravia.automate.workflow.core.execution.operations.PromoteToDiscoverOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseDiscoverCaseOperation;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverMatchSource;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nuix.Case;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoverWorkflowTest {
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @Test
    void casePromotedToDiscoverHasItsMetadataRetrievedBack(@TempDir Path temp) throws Exception {
        try (DiscoverStandIn discover = new DiscoverStandIn(0);
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().addAll(List.of("DISCOVER_REVIEW", "DISCOVER_ADVANCED", "WORKFLOW_NATIVE"));
            String address = "127.0.0.1:" + discover.port();
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            ConfigureDiscoverConnectionOperation connect = new ConfigureDiscoverConnectionOperation();
            connect.hostname = address;
            connect.apiToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(("{\"apiUrl\":\"http://" + address + "/api/query\"}").getBytes(StandardCharsets.UTF_8)) + ".unsigned";
            Path share = Files.createDirectories(temp.resolve("share"));
            UseDiscoverCaseOperation missing = useCase("Missing", share);
            missing.softFail = true;
            UseDiscoverCaseOperation useCase = useCase("Matter 1", share);
            useCase.cloneCaseIfNotExists = true;
            useCase.clonedCaseName = "Matter 1";
            useCase.cloneSourceCaseIdentifierType = DiscoverIdentifierType.NAME;
            useCase.cloneSourceCaseIdentifier = "Template";
            useCase.clonedCaseOrgIdentifierType = DiscoverIdentifierType.NAME;
            useCase.clonedCaseOrgIdentifier = "Org";
            useCase.waitForCaseToBeActive = true;
            useCase.assignUserToGroup = true;
            useCase.caseUserGroupIdentifierType = DiscoverIdentifierType.NAME;
            useCase.caseUserGroupIdentifier = "Reviewers";
            PromoteToDiscoverOperation promote = new PromoteToDiscoverOperation();
            promote.productionSetName = "Prod";
            promote.pagePdf = false;
            promote.pageNativeAllDocuments = false;
            promote.exportFolder = temp.resolve("export").toString();
            promote.waitForDiscoverJobToFinish = true;
            DiscoverRetrieveMetadataOperation retrieve = new DiscoverRetrieveMetadataOperation();
            retrieve.nuixMatchSource = DiscoverMatchSource.DOCUMENT_ID;
            retrieve.discoverMatchSource = DiscoverMatchSource.DOCUMENT_ID;
            retrieve.discoverFields = new java.util.ArrayList<>(List.of("DocumentTitle"));

            AddToProductionSetOperation production = new AddToProductionSetOperation();
            production.scope = "name:memo.txt";
            production.productionSetName = "Prod";

            support.run(connect, missing, useCase, production, promote);

            Map<String, Object> matter = discover.cases().get(1);
            assertEquals(List.of("Matter 1", List.of(Map.of("userId", 2, "caseId", matter.get("id"), "groupId", 4))),
                    List.of(matter.get("name"), matter.get("users")));
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // the promoted document carries the fields of the standard metadata profile
            Map<?, ?> document = (Map<?, ?>) ((List<?>) matter.get("documents")).get(0);
            assertTrue(((List<?>) document.get("fields")).contains(Map.of("name", "Name", "values", List.of(Map.of("value", "memo.txt")))), document.toString());
            support.run(connect, useCase, retrieve);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Case nuixCase = support.openCase();
            try {
                assertEquals(List.of("memo.txt"), nuixCase.search("tag:\"Discover|Matched Items\"").stream()
                        .map(item -> item.getCustomMetadata().get("DocumentTitle")).collect(Collectors.toList()));
            } finally {
                nuixCase.close();
            }
        }
    }

    private static UseDiscoverCaseOperation useCase(String name, Path share) {
        UseDiscoverCaseOperation useCase = new UseDiscoverCaseOperation();
        useCase.caseIdentifierType = DiscoverIdentifierType.NAME;
        useCase.caseIdentifier = name;
        useCase.discoverFileRepositoryType = DiscoverFileRepositoryType.WINDOWS;
        useCase.windowsFileRepository = share.toString();
        return useCase;
    }

    @Test
    void aScriptReachesADiscoverHostWhoseCertificateIsAnyOfTheWhitelistedOnes(@TempDir Path temp) throws Exception {
        // an HTTPS server of its own certificate stands in for the host: the call only has to pass the certificate check
        try (ElasticsearchStandIn host = new ElasticsearchStandIn(0, "elastic", "secret");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().addAll(List.of("DISCOVER_REVIEW", "WORKFLOW_NATIVE"));
            String address = "127.0.0.1:" + host.port();
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            DiscoverService service = new DiscoverService(address);
            service.setId("discover");
            service.setName("Discover");
            service.setUserCredential(new DiscoverUserCredential(base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(("{\"apiUrl\":\"https://" + address + "/api/query\"}").getBytes(StandardCharsets.UTF_8)) + ".unsigned"));
            // the fingerprint of another host comes first in the whitelist's set
            service.setWhitelistedCertFingerprints(new LinkedHashSet<>(List.of("0".repeat(63) + "8", host.fingerprint())));
            support.thirdPartyServices.put("discover", service);
            ConfigureDiscoverConnectionOperation connect = new ConfigureDiscoverConnectionOperation();
            connect.useDiscoverService = true;
            connect.discoverServiceId = "discover";
            // the host refuses the token, so the connection check fails after the connection's parameters are set
            connect.softFail = true;
            ScriptOperation script = new ScriptOperation();
            script.scriptCode = "'status ' + restDiscover.call('query version { version }').status_code";

            support.run(connect, script);

            assertTrue(support.execution.getExecutionLog().contains(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue", "status 401")),
                    support.execution.getExecutionLog());
        }
    }
}
