package com.ralravia.automate.workflow.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.TagItemsOperation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaseOperationsTest {

    @Test
    void tagItemsTagsTheItemsOfItsScopeInTheOpenCase(@TempDir Path temp) throws Exception {
        Path evidence = Files.createDirectories(temp.resolve("evidence"));
        Files.writeString(evidence.resolve("memo.txt"), "The quarterly budget is attached");
        Files.writeString(evidence.resolve("lunch.txt"), "Lunch at noon");
        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        Case nuixCase = engine.getUtilities().getCaseFactory().create(temp.resolve("case").toFile(), new HashMap<>());
        Processor processor = ((SimpleCase) nuixCase).createProcessor();
        EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
        container.addFile(evidence.toFile());
        container.save();
        processor.process();

        TagItemsOperation tagItems = new TagItemsOperation();
        tagItems.scope = "budget";
        tagItems.tagName = "Review|Budget";
        Operation operation = OperationTestSupport.run(new ExecutionContext(nuixCase, null, null, engine.getUtilities(), "9.10.0", false), tagItems);

        assertEquals(ExecutionState.FINISHED, operation.executionState, operation.getErrorMessage());
        List<String> tagged = nuixCase.search("tag:\"Review|Budget\"").stream().map(Item::getName).collect(Collectors.toList());
        assertEquals(List.of("memo.txt"), tagged);
        engine.close();
    }
}
