package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.stubs.elasticsearch.ElasticsearchStandIn;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.ElasticSearchConfigureOperation;
import com.ralravia.automate.workflow.core.execution.operations.ElasticSearchExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;

import java.nio.file.Path;
import java.util.Map;

import nuix.Case;
import nuix.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElasticsearchWorkflowTest {

    @Test
    void exportIndexesTheItemsWithTheirMetadataAndText(@TempDir Path temp) throws Exception {
        // The server accepts only user "elastic" with password "secret".
        try (ElasticsearchStandIn es = new ElasticsearchStandIn(0, "elastic", "secret");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().add("ELASTICSEARCH");
            ElasticSearchConfigureOperation wrongPassword = configure(es, "wrong");
            // The bad password soft-fails, so the run still ends FINISHED and its error is kept in
            // the log.
            wrongPassword.softFail = true;
            ElasticSearchExportOperation export = new ElasticSearchExportOperation();
            export.scope = "name:memo.txt";
            export.index = "docs";
            export.exportText = true;

            // The failed configure comes first, so the export uses the connection set up by the
            // later one.
            support.run(wrongPassword, configure(es, "secret"), export);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertTrue(support.execution.getExecutionLog().contains("[security_exception] unable to authenticate user"), support.execution.getExecutionLog());
            Case nuixCase = support.openCase();
            try {
                Item memo = nuixCase.search("name:memo.txt").get(0);
                Map<String, String> documents = es.documents("docs");
                assertEquals(1, documents.size(), documents.toString());
                // Indexed documents are keyed by the item GUID.
                String source = documents.get(memo.getGuid());
                // _doc_text is present only because exportText is set.
                assertTrue(source.contains("\"Name\":\"memo.txt\"") && source.contains("\"_doc_text\":\"budget\""), source);
            } finally {
                nuixCase.close();
            }
        }
    }

    @Test
    void exportLeavesOutExcludedItems(@TempDir Path temp) throws Exception {
        try (ElasticsearchStandIn es = new ElasticsearchStandIn(0, "elastic", "secret");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "lunch.txt", "lunch")) {
            support.licenceInfo.getModules().add("ELASTICSEARCH");
            ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("lunch");
            ElasticSearchExportOperation export = new ElasticSearchExportOperation();
            // kind:document matches both files, so a count of one shows the excluded item was left
            // out.
            export.scope = "kind:document";
            export.index = "docs";

            support.run(exclude, configure(es, "secret"), export);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(1, es.documents("docs").size(), es.documents("docs").toString());
        }
    }

    private static ElasticSearchConfigureOperation configure(ElasticsearchStandIn es, String password) {
        ElasticSearchConfigureOperation configure = new ElasticSearchConfigureOperation();
        configure.host = "127.0.0.1";
        configure.port = es.port();
        configure.username = "elastic";
        configure.password = password;
        // The fingerprint is read from the running server rather than fixed.
        configure.certificateFingerprint = es.fingerprint();
        return configure;
    }
}
