package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.AddEvidenceOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddToItemSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddToProductionSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.AssignCustomMetadataOperation;
import com.ralravia.automate.workflow.core.execution.operations.CloseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.FindItemsWithWordsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.ralravia.automate.workflow.core.execution.operations.IncludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.MatchItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.RemoveCustomMetadataOperation;
import com.ralravia.automate.workflow.core.execution.operations.RemoveFromItemSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.ReplaceTextOperation;
import com.ralravia.automate.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.execution.operations.SearchAndAssignCustodiansOperation;
import com.ralravia.automate.workflow.core.execution.operations.SearchAndTagOperation;
import com.ralravia.automate.workflow.core.execution.operations.TagItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.UntagItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.ralravia.automate.workflow.core.execution.options.itemset.InclusionStrategy;
import com.ralravia.automate.workflow.core.execution.options.usecase.Method;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestHelper;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestOperation;
import com.ralravia.automate.workflow.core.utils.digestlist.MD5Hash;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import nuix.Case;
import nuix.Item;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaseOperationsTest {
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @TempDir
    Path temp;
    WorkflowTestSupport support;

    @BeforeEach
    void openCase() throws Exception {
        support = new WorkflowTestSupport(temp, "memo.txt", "The quarterly budget is attached",
                "copy.txt", "The quarterly budget is attached", "lunch.txt", "Lunch on Friday");
    }

    @AfterEach
    void closeEngine() {
        support.close();
    }

    private void assertFinished() {
        assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
    }

    private static List<Object[]> rows(String[]... rows) {
        return new ArrayList<>(List.of(rows));
    }

    private static TagItemsOperation tag(String scope, String tagName) {
        TagItemsOperation tag = new TagItemsOperation();
        tag.scope = scope;
        tag.tagName = tagName;
        return tag;
    }

    @Test
    void useCaseCreatesACaseInItsFolder() throws Exception {
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.caseLocation = temp.resolve("created").toString();
        useCase.method = Method.CREATE;
        support.run(useCase);
        assertFinished();
        Case created = support.engine.getUtilities().getCaseFactory().open(new File(useCase.caseLocation));
        assertEquals("created", created.getName());
    }

    @Test
    void addEvidenceLoadsTheFilesOfItsSourceIntoTheCase() throws Exception {
        Path source = Files.createDirectories(temp.resolve("more"));
        Files.writeString(source.resolve("minutes.txt"), "Minutes of the board meeting");
        AddEvidenceOperation addEvidence = new AddEvidenceOperation();
        addEvidence.source = source.toString();
        addEvidence.evidenceName = "Evidence 2";
        support.run(addEvidence);
        assertFinished();
        Item minutes = support.openCase().search("board").stream().filter(Item::isPhysicalFile).findFirst().orElseThrow();
        assertEquals("minutes.txt", minutes.getName());
        assertEquals("Evidence 2", minutes.getPath().get(0).getName());
    }

    @Test
    void tagItemsTagsTheItemsInScope() throws Exception {
        support.run(tag("budget", "Review|Hot"));
        assertFinished();
        assertEquals(List.of("copy.txt", "memo.txt"), support.names("tag:\"Review|Hot\"").stream().sorted().toList());
    }

    @Test
    void untagItemsRemovesTagsByPrefix() throws Exception {
        UntagItemsOperation untag = new UntagItemsOperation();
        untag.tagPrefix = "Review";
        support.run(tag("budget", "Review|Hot"), tag("lunch", "Keep"), untag);
        assertFinished();
        assertEquals(List.of(), support.names("tag:\"Review|Hot\""));
        assertEquals(List.of("lunch.txt"), support.names("tag:Keep"));
    }

    @Test
    void untagItemsWithABlankPrefixStopsWithItsMessage() throws Exception {
        UntagItemsOperation untag = new UntagItemsOperation();
        untag.tagPrefix = " ";
        support.run(untag);
        assertEquals(ExecutionState.ERROR, support.execution.getExecutionState());
        assertTrue(support.execution.getExecutionLog().contains(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank")));
    }

    @Test
    void untagItemsRemovesTagsByAPrefixHoldingAQuestionMark() throws Exception {
        UntagItemsOperation untag = new UntagItemsOperation();
        untag.tagPrefix = "Review?";
        support.run(tag("budget", "Review?|Hot"), untag);
        assertFinished();
        assertTrue(support.openCase().search("budget").stream().allMatch(item -> item.getTags().isEmpty()));
    }

    @Test
    void scriptOutputIsPublishedAsTheLastScriptOutput() throws Exception {
        ScriptOperation script = new ScriptOperation();
        script.scriptCode = "print('budget checked')";
        support.run(script);
        assertFinished();
        assertEquals("budget checked", support.execution.getExecutionContext().evalParameters("{last_script_output}", null).strip());
    }

    @Test
    void replaceTextFromAMissingFolderEndsInError() throws Exception {
        ReplaceTextOperation replaceText = new ReplaceTextOperation();
        replaceText.sourceTextFilesFolder = temp.resolve("missing").toString();
        support.run(replaceText);
        assertEquals(ExecutionState.ERROR, support.execution.getExecutionState());
    }

    @Test
    void runExternalApplicationRunsAProgramInAFolderWithASpace() throws Exception {
        Path program = Files.createDirectories(temp.resolve("my tools")).resolve("check.sh");
        Files.writeString(program, "#!/bin/sh\nexit 3\n");
        assertTrue(program.toFile().setExecutable(true));
        RunExternalApplicationOperation run = new RunExternalApplicationOperation();
        run.applicationLocation = program.toString();
        support.run(run);
        assertEquals("3", support.execution.getExecutionContext().evalParameters("{last_exit_code}", null), support.execution.getExecutionLog());
    }

    @Test
    void searchAndTagTagsTheHitsOfEachSearch() throws Exception {
        SearchAndTagOperation searchAndTag = new SearchAndTagOperation();
        searchAndTag.searches = rows(new String[]{"Money", "budget"}, new String[]{"Food", "lunch"});
        support.run(searchAndTag);
        assertFinished();
        assertEquals(List.of("copy.txt", "memo.txt"), support.names("tag:\"Searches|Hits|Money\"").stream().sorted().toList());
        assertEquals(List.of("lunch.txt"), support.names("tag:\"Searches|Hits|Food\""));
    }

    @Test
    void scriptSearchesTheCurrentCase() throws Exception {
        ScriptOperation script = new ScriptOperation();
        script.scriptCode = "var names = []; currentCase.search('budget').forEach(function(item) { names.push(item.getName()); }); names.sort().join(',')";
        support.run(script);
        assertFinished();
        assertTrue(support.execution.getExecutionLog().contains(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue", "copy.txt,memo.txt")), support.execution.getExecutionLog());
    }

    @Test
    void addToAndRemoveFromItemSetChangeItsMembers() throws Exception {
        AddToItemSetOperation add = new AddToItemSetOperation();
        add.scope = "budget OR lunch";
        add.itemSetName = "Review";
        support.run(add);
        assertFinished();
        assertEquals(List.of("copy.txt", "lunch.txt", "memo.txt"), support.names("item-set:Review").stream().sorted().toList());

        RemoveFromItemSetOperation remove = new RemoveFromItemSetOperation();
        remove.scope = "lunch";
        remove.itemSetName = "Review";
        support.run(remove);
        assertFinished();
        assertEquals(List.of("copy.txt", "memo.txt"), support.names("item-set:Review").stream().sorted().toList());
    }

    @Test
    void addToItemSetKeepsThePerCustodianDeduplicationOfTheSet() throws Exception {
        AddToItemSetOperation add = new AddToItemSetOperation();
        add.scope = "budget";
        add.itemSetName = "Review";
        add.deduplicationMethod = DeduplicationMethod.MD5_PER_CUSTODIAN;
        support.run(add);
        assertFinished();
        assertEquals(Set.of(), support.execution.getWorkflow().getOperations().get(0).getWarningMessages());
    }

    @Test
    void excludeAndIncludeItemsSetAndClearTheExclusion() throws Exception {
        ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("lunch");
        support.run(exclude);
        assertFinished();
        assertEquals(List.of("lunch.txt"), support.names("has-exclusion:1"));
        assertEquals("Personal", support.openCase().search("lunch").get(0).getExclusion());

        IncludeItemsOperation include = new IncludeItemsOperation();
        include.inclusions = rows(new String[]{"Personal"});
        support.run(include);
        assertFinished();
        assertEquals(List.of(), support.names("has-exclusion:1"));
    }

    @Test
    void findItemsWithWordsLeavesExcludedItemsUntagged() throws Exception {
        ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("lunch");
        FindItemsWithWordsOperation find = new FindItemsWithWordsOperation();
        find.scope = "kind:document";
        find.minWordCount = 1;
        support.run(exclude, find);
        assertFinished();
        assertEquals(List.of("copy.txt", "memo.txt"), support.names("tag:\"Analysis|Items with Words\"").stream().sorted().toList());
    }

    @Test
    void matchItemsTagsTheItemOfALineThatIsRepeated() throws Exception {
        String md5 = ExportOperationsTest.md5("Lunch on Friday");
        MatchItemsOperation match = new MatchItemsOperation();
        match.scope = "kind:document";
        match.sourceTextFile = Files.writeString(temp.resolve("md5s.txt"), md5 + "\n" + md5 + "\n").toString();
        support.run(match);
        assertFinished();
        assertEquals(List.of("lunch.txt"), support.names("tag:\"Items of Interest\""));
    }

    @Test
    void assignAndRemoveCustomMetadata() throws Exception {
        Path metadata = Files.writeString(temp.resolve("metadata.csv"), "itemname,Reviewer\nmemo.txt,Ann\n");
        AssignCustomMetadataOperation assign = new AssignCustomMetadataOperation();
        assign.scope = "flag:audited";
        assign.metadataFile = metadata.toString();
        support.run(assign);
        assertFinished();
        Item memo = support.openCase().search("name:memo.txt").get(0);
        assertEquals("Ann", memo.getCustomMetadata().get("Reviewer"));

        RemoveCustomMetadataOperation remove = new RemoveCustomMetadataOperation();
        remove.customMetadataFieldNames = rows(new String[]{"Reviewer", ""});
        support.run(remove);
        assertFinished();
        assertFalse(support.openCase().search("name:memo.txt").get(0).getCustomMetadata().containsKey("Reviewer"));
    }

    @Test
    void assignCustomMetadataAppendsWithTheSeparatorAsText() throws Exception {
        AssignCustomMetadataOperation first = new AssignCustomMetadataOperation();
        first.scope = "flag:audited";
        first.metadataFile = Files.writeString(temp.resolve("first.csv"), "itemname,Reviewer\nmemo.txt,Ann\n").toString();
        first.appendToPreviousMetadata = true;
        first.separator = "|";
        AssignCustomMetadataOperation second = new AssignCustomMetadataOperation();
        second.scope = "flag:audited";
        second.metadataFile = Files.writeString(temp.resolve("second.csv"), "itemname,Reviewer\nmemo.txt,Bob\n").toString();
        second.appendToPreviousMetadata = true;
        second.separator = "|";
        support.run(first, second);
        assertFinished();
        assertEquals("Ann|Bob", support.openCase().search("name:memo.txt").get(0).getCustomMetadata().get("Reviewer"));
    }

    @Test
    void addToAnExistingProductionSetNumbersItemsWithThePrefix() throws Exception {
        AddToProductionSetOperation first = new AddToProductionSetOperation();
        first.scope = "name:memo.txt";
        first.productionSetName = "Prod";
        first.documentIdPrefix = "ABC";
        first.familyNumbering = true;
        first.continuedNumbering = false;
        AddToProductionSetOperation second = new AddToProductionSetOperation();
        second.scope = "name:lunch.txt";
        second.productionSetName = "Prod";
        second.documentIdPrefix = "ABC";
        support.run(first, second);
        assertFinished();
        assertEquals("ABC0000001", support.openCase().search("name:lunch.txt").get(0).getCustomMetadata().get("Item Number"));
    }

    @Test
    void generateDuplicateFieldsNamesTheAlternateDuplicates() throws Exception {
        GenerateDuplicateFieldsOperation duplicates = new GenerateDuplicateFieldsOperation();
        duplicates.updateItemsScope = "name:memo.txt";
        duplicates.fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
        duplicates.fieldItemNames = true;
        duplicates.resultsOutputCsv = false;
        duplicates.resultsOutputCustomMetadata = true;
        support.run(duplicates);
        assertFinished();
        Item memo = support.openCase().search("name:memo.txt").get(0);
        assertEquals("copy.txt", memo.getCustomMetadata().get(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames")));
    }

    @Test
    void generateDuplicateFieldsAppendsAlternateDocIdsToTheirField() throws Exception {
        GenerateDuplicateFieldsOperation duplicates = new GenerateDuplicateFieldsOperation();
        duplicates.updateItemsScope = "name:memo.txt";
        duplicates.fieldDocIds = true;
        duplicates.resultsOutputCsv = false;
        duplicates.resultsOutputCustomMetadata = true;
        duplicates.appendToPreviousMetadata = true;
        support.run("<addToProductionSet><scope>budget</scope><productionSetName>Prod</productionSetName><documentIdPrefix>DOC</documentIdPrefix></addToProductionSet>");
        support.run(duplicates);
        assertFinished();
        Item memo = support.openCase().search("name:memo.txt").get(0);
        Object alternate = memo.getCustomMetadata().get(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs"));
        assertTrue(String.valueOf(alternate).startsWith("DOC"), memo.getCustomMetadata().toString());
    }

    @Test
    void digestListImportReadsACsvWithTheMd5ColumnSecondAndATrailingBlankLine() throws Exception {
        Path csv = Files.writeString(temp.resolve("hashes.csv"), "name,md5\nmemo.txt,0123456789abcdef0123456789abcdef\n\n");
        support.run("<digestListImport><importFromLocation>" + csv + "</importFromLocation><digestListName>Known</digestListName></digestListImport>");
        assertFinished();
        // the 13-byte header and the one hash; the blank line counts as invalid
        assertEquals(13 + 16, Files.size(support.caseFolder.toPath().resolve("Stores/User Data/Digest Lists/Known.hash")));
    }

    @Test
    void digestListImportReadsATabSeparatedFileWithAnMd5Column() throws Exception {
        Path tsv = Files.writeString(temp.resolve("hashes.tsv"), "name\tmd5\nmemo.txt\t0123456789abcdef0123456789abcdef\n");
        support.run("<digestListImport><importFromLocation>" + tsv + "</importFromLocation><digestListName>Known</digestListName></digestListImport>");
        assertFinished();
        assertEquals(13 + 16, Files.size(support.caseFolder.toPath().resolve("Stores/User Data/Digest Lists/Known.hash")));
    }

    @Test
    void closeCaseClosesTheCaseAndItsExecutionLog() throws Exception {
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.caseLocation = support.caseFolder.toString();
        useCase.method = Method.OPEN;
        CloseCaseOperation closeCase = new CloseCaseOperation();
        closeCase.closeExecutionLog = true;
        support.run(useCase, closeCase);
        assertFinished();
        // The case's copy of the execution log ends where the case was closed.
        File[] caseLogs = new File(support.caseFolder, "Stores/Workflow").listFiles();
        String caseLog = Files.readString(caseLogs[0].toPath());
        assertTrue(caseLog.strip().endsWith(iu.getString("CloseCaseOperation.Log.ClosingExecutionLog")), caseLog);
        assertTrue(caseLog.contains(iu.getString("CloseCaseOperation.Log.CaseClosed")));
        assertTrue(support.execution.getExecutionLog().length() > caseLog.length());
    }

    @Test
    void aRemovalFromADigestListStoppedWhileCopyingKeepsTheList() throws Exception {
        Case nuixCase = support.openCase();
        try {
            new DigestHelper(nuixCase).createDigestList("Known", DigestLocation.CASE, Set.of(new MD5Hash("0123456789abcdef0123456789abcdef"),
                    new MD5Hash("fedcba9876543210fedcba9876543210")));
            DigestHelper helper = new DigestHelper(nuixCase);
            // the stop arrives while the first record is being read
            Set<MD5Hash> toRemove = new HashSet<>() {
                @Override
                public boolean contains(Object o) {
                    helper.requestStop();
                    return false;
                }
            };
            assertEquals(0, helper.removeFromDigestList("Known", toRemove));
            assertEquals(13 + 2 * 16, Files.size(nuixCase.getLocation().toPath().resolve("Stores/User Data/Digest Lists/Known.hash")));
        } finally {
            nuixCase.close();
        }
    }

    @Test
    void aDigestListCreatedByAHelperCanBeChangedAndExportedByTheSameHelper() throws Exception {
        Case nuixCase = support.openCase();
        try {
            DigestHelper helper = new DigestHelper(nuixCase);
            helper.createDigestList("Known", DigestLocation.CASE, Set.of(new MD5Hash("0123456789abcdef0123456789abcdef")));
            assertEquals(1, helper.addToDigestList("Known", Set.of(new MD5Hash("fedcba9876543210fedcba9876543210"))));
            helper.manageDigestLists("Known", "Known", DigestOperation.ADD, "Copy", DigestLocation.CASE, false);
            helper.exportDigestList("Copy", temp.resolve("copy.txt").toString(), false);
            assertEquals(2, Files.readAllLines(temp.resolve("copy.txt")).size());
        } finally {
            nuixCase.close();
        }
    }

    @Test
    void addToItemSetWithScriptedFamilyDeduplicationAddsTheItemsOfTheInclusionStrategy() throws Exception {
        AddToItemSetOperation add = new AddToItemSetOperation();
        add.scope = "kind:container";
        add.itemSetName = "Review";
        add.deduplicationMethod = DeduplicationMethod.MESSAGE_ID;
        add.inclusionStrategy = InclusionStrategy.SELECTED_ITEMS_AND_DESCENDANTS;
        support.run(add);
        assertFinished();
        assertEquals(List.of("copy.txt", "lunch.txt", "memo.txt"), support.names("item-set:Review").stream().sorted().toList());
    }

    @Test
    void searchAndAssignCustodiansStoppedBeforeItsSearchesRunsNoneOfThem() throws Exception {
        SearchAndAssignCustodiansOperation assign = new SearchAndAssignCustodiansOperation();
        assign.searches = rows(new String[]{"Ann", "budget"}, new String[]{"Bob", "lunch"});
        CompletableFuture<?> run = CompletableFuture.runAsync(() -> {
            try {
                support.run(assign);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        while (support.execution == null) {
            Thread.sleep(1);
        }
        // Holding the case keeps the operation waiting on its scope search while it is stopped
        synchronized (support.execution.getExecutionContext().nuixCase) {
            while (support.execution.getWorkflow() == null || support.execution.getWorkflow().getOperations().get(0).executionState != ExecutionState.RUNNING) {
                Thread.sleep(10);
            }
            support.execution.stopWorkflow();
        }
        run.get();
        assertEquals(ExecutionState.STOPPED, support.execution.getWorkflow().getOperations().get(0).executionState);
        assertEquals(List.of(), support.names("custodian:Ann"));
    }
}
