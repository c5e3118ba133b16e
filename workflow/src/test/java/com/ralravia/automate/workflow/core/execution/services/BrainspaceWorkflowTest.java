package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.stubs.brainspace.BrainspaceStandIn;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.BrainspaceManageBuildOperation;
import com.ralravia.automate.workflow.core.execution.operations.BrainspacePropagateTagsOperation;
import com.ralravia.automate.workflow.core.execution.operations.BrainspaceRetrieveMetadataOperation;
import com.ralravia.automate.workflow.core.execution.operations.BrainspaceUseDatasetOperation;
import com.ralravia.automate.workflow.core.execution.operations.TagItemsOperation;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import nuix.Case;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrainspaceWorkflowTest {

    @Test
    void itemsLoadedIntoAClonedDatasetComeBackWithTheirTags(@TempDir Path temp) throws Exception {
        // the standard export: the items go with the standard metadata profile and field mapping, keyed by "Nuix GUID"
        try (BrainspaceStandIn brainspace = new BrainspaceStandIn(0, "key1", "Nuix GUID");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "lunch")) {
            support.licenceInfo.getModules().addAll(List.of("BRAINSPACE_REVIEW", "BRAINSPACE_ADVANCED"));
            // No dataset named "Missing" exists. softFail lets the later operations run anyway.
            BrainspaceUseDatasetOperation missing = useDataset(brainspace, "Missing");
            missing.softFail = true;
            BrainspaceUseDatasetOperation useDataset = useDataset(brainspace, "Matter");
            // "Matter" is cloned from "Template" when it is absent, which is why it is read below
            // as datasets().get(1).
            useDataset.cloneDatasetIfNotExists = true;
            useDataset.sourceDatasetIdentifierType = BrainspaceIdentifierType.NAME;
            useDataset.sourceDatasetIdentifier = "Template";
            useDataset.copyGroups = true;
            BrainspaceLoadItemsOperation load = new BrainspaceLoadItemsOperation();
            // "flag:audited" selects both evidence files, so the dataset should end with 2 docs.
            load.scope = "flag:audited";
            BrainspaceManageBuildOperation build = new BrainspaceManageBuildOperation();
            build.buildDataset = true;
            build.waitForBuildToComplete = true;
            build.waitForBuildToCompleteTimeout = 1;
            TagItemsOperation tag = new TagItemsOperation();
            tag.scope = "name:memo.txt";
            // The nested tag is expected back in Brainspace as tag "Relevancy" with choice "Hot",
            // and in the case under "Brainspace|".
            tag.tagName = "Relevancy|Hot";
            BrainspacePropagateTagsOperation propagate = new BrainspacePropagateTagsOperation();
            BrainspaceRetrieveMetadataOperation retrieve = new BrainspaceRetrieveMetadataOperation();

            support.run(missing, useDataset, load, build, tag, propagate, retrieve);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Map<String, Object> matter = brainspace.datasets().get(1);
            assertEquals(List.of("Matter", "COMPLETED", 2), List.of(matter.get("name"), matter.get("buildState"), ((Map<?, ?>) matter.get("docs")).size()));
            String memo = guid(support, "name:memo.txt");
            assertEquals(Map.of(memo, List.of(4L)), matter.get("docTags"));
            assertEquals("memo.txt", ((Map<?, ?>) ((Map<?, ?>) matter.get("docs")).get(memo)).get("Name"));
            // Every loaded item gets the matched tag, listed in case order.
            assertEquals(List.of("memo.txt", "note.txt"), support.names("tag:\"Brainspace|Matched Items\""));
            assertEquals(List.of("memo.txt"), support.names("tag:\"Brainspace|Relevancy|Hot\""));
            assertEquals(List.of("Relevancy", "Hot"), List.of(((List<Map<String, Object>>) matter.get("tags")).get(0).get("name"),
                    ((List<Map<String, Object>>) ((List<Map<String, Object>>) matter.get("tags")).get(0).get("choices")).get(0).get("value")));
        }
    }

    @Test
    void anItemWithAChoiceAndATagBelowItHasItsChoicePropagated(@TempDir Path temp) throws Exception {
        try (BrainspaceStandIn brainspace = new BrainspaceStandIn(0, "key1", "Nuix GUID");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().addAll(List.of("BRAINSPACE_REVIEW", "BRAINSPACE_ADVANCED"));
            BrainspaceLoadItemsOperation load = new BrainspaceLoadItemsOperation();
            load.scope = "flag:audited";
            TagItemsOperation hot = new TagItemsOperation();
            hot.scope = "name:memo.txt";
            hot.tagName = "Relevancy|Hot";
            TagItemsOperation email = new TagItemsOperation();
            email.scope = "name:memo.txt";
            // The tag "Relevancy|Hot|Email" sits below "Relevancy|Hot" on the same item. The
            // assertion expects only one propagated entry for the item.
            email.tagName = "Relevancy|Hot|Email";

            support.run(useDataset(brainspace, "Template"), load, hot, email, new BrainspacePropagateTagsOperation());

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Map<String, List<?>> docTags = (Map<String, List<?>>) brainspace.datasets().get(0).get("docTags");
            // getOrDefault makes an unpropagated item fail on its size instead of with
            // NullPointerException.
            assertEquals(1, docTags.getOrDefault(guid(support, "name:memo.txt"), List.of()).size(), docTags.toString());
        }
    }

    @Test
    void metadataRetrievedFromANotebookLeavesTheDatasetOfTheNextOperations(@TempDir Path temp) throws Exception {
        try (BrainspaceStandIn brainspace = new BrainspaceStandIn(0, "key1", "Nuix GUID");
             WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().addAll(List.of("BRAINSPACE_REVIEW", "BRAINSPACE_ADVANCED"));
            Map<String, Object> template = brainspace.datasets().get(0);
            ((List<Object>) template.get("notebooks")).add(Map.of("id", 900L, "name", "Hot", "docs", List.of()));
            BrainspaceRetrieveMetadataOperation retrieve = new BrainspaceRetrieveMetadataOperation();
            retrieve.brainspaceScopeType = BrainspaceScopeType.NOTEBOOK;
            retrieve.notebookIdentifierType = BrainspaceIdentifierType.NAME;
            retrieve.notebookIdentifier = "Hot";
            BrainspaceManageBuildOperation build = new BrainspaceManageBuildOperation();
            build.buildDataset = true;

            support.run(useDataset(brainspace, "Template"), retrieve, build);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // The build lands on Template, so retrieving from the notebook left the dataset of the
            // next operations unchanged.
            assertEquals("COMPLETED", template.get("buildState"));
        }
    }

    private static String guid(WorkflowTestSupport support, String query) throws Exception {
        Case nuixCase = support.openCase();
        try {
            // get(0) throws when the query finds nothing.
            return nuixCase.search(query).get(0).getGuid();
        } finally {
            nuixCase.close();
        }
    }

    private static BrainspaceUseDatasetOperation useDataset(BrainspaceStandIn brainspace, String name) {
        BrainspaceUseDatasetOperation useDataset = new BrainspaceUseDatasetOperation();
        useDataset.apiUrl = brainspace.url();
        useDataset.apiKey = "key1";
        useDataset.datasetIdentifierType = BrainspaceIdentifierType.NAME;
        useDataset.datasetIdentifier = name;
        return useDataset;
    }
}
