package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.MetadataExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.WordListExportOperation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportOperationsTest {

    @Test
    void wordListExportWritesTheSortedWordsOfTheItems(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "quarterly budget, budget", "note.txt", "an alpha note")) {
            Path words = temp.resolve("out/words.txt");
            support.run("<wordListExport><scope>content:*</scope><exportLocation>" + words + "</exportLocation></wordListExport>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(List.of("alpha", "budget", "note", "quarterly"), Files.readAllLines(words));
        }
    }

    @Test
    void wordListExportLeavesOutExcludedItems(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "quarterly budget", "note.txt", "an alpha note")) {
            ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("alpha");
            WordListExportOperation wordList = new WordListExportOperation();
            wordList.scope = "content:*";
            wordList.exportLocation = temp.resolve("out/words.txt").toString();
            support.run(exclude, wordList);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(List.of("budget", "quarterly"), Files.readAllLines(Path.of(wordList.exportLocation)));
        }
    }

    @Test
    void metadataExportWritesTheProfileFieldsOfEachItem(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path csv = temp.resolve("out/metadata.csv");
            support.run("<metadataExport><scope>kind:document</scope><sortOrder>POSITION</sortOrder><exportLocation>" + csv + "</exportLocation></metadataExport>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            List<String> lines = Files.readAllLines(csv);
            assertEquals("\uFEFF\"GUID\",\"Name\",\"Kind\",\"Mime Type\",\"MD5 Digest\",\"Item Date\"", lines.get(0));
            assertEquals(3, lines.size());
            assertTrue(lines.get(1).contains("\"memo.txt\",\"document\",\"text/plain\",\"" + md5("budget") + "\""), lines.get(1));
            assertTrue(lines.get(2).contains("\"note.txt\",\"document\",\"text/plain\""), lines.get(2));
        }
    }

    @Test
    void metadataExportLeavesOutExcludedItems(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            ExcludeItemsOperation exclude = WorkflowTestSupport.exclusion("name:note.txt");
            MetadataExportOperation export = new MetadataExportOperation();
            export.scope = "kind:document";
            export.exportLocation = temp.resolve("out/metadata.csv").toString();
            support.run(exclude, export);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            List<String> lines = Files.readAllLines(Path.of(export.exportLocation));
            assertEquals(2, lines.size(), String.join("\n", lines));
            assertTrue(lines.get(1).contains("\"memo.txt\""), lines.get(1));
        }
    }

    @Test
    void exportItemsWritesNativesTextAndASummaryReport(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path folder = temp.resolve("out/items");
            support.run("<exportItems><scope>name:memo.txt</scope><legalExportType>CSV_SUMMARY_REPORT</legalExportType><exportFolder>" + folder + "</exportFolder></exportItems>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals("budget", Files.readString(folder.resolve("Items/memo.txt")));
            assertEquals("budget", Files.readString(folder.resolve("Items/memo.txt.txt")));
            List<String> report = Files.readAllLines(folder.resolve("summary-report.csv"));
            assertEquals(2, report.size());
            assertTrue(report.get(1).contains("\"memo.txt\",\"" + md5("budget") + "\""), report.get(1));
        }
    }

    @Test
    void exportItemsConsolidatesSplitPartsIntoTheExportFolder(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path folder = temp.resolve("out/items");
            support.run("<exportItems><scope>kind:document</scope><exportSplitAt>1</exportSplitAt><exportConsolidateSplits>true</exportConsolidateSplits>"
                    + "<legalExportType>CSV_SUMMARY_REPORT</legalExportType><exportFolder>" + folder + "</exportFolder></exportItems>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals("budget", Files.readString(folder.resolve("Items/memo.txt")));
            assertEquals("alpha", Files.readString(folder.resolve("Items/note.txt")));
            assertFalse(Files.exists(folder.resolve("Part1")));
        }
    }

    @Test
    void legalExportWritesTheProductionSetWithAConcordanceLoadFile(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path folder = temp.resolve("out/legal");
            support.run("<addToProductionSet><scope>name:memo.txt</scope><productionSetName>Prod</productionSetName><documentIdPrefix>DOC</documentIdPrefix></addToProductionSet>"
                    + "<legalExport><exportFolder>" + folder + "</exportFolder></legalExport>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals("budget", Files.readString(folder.resolve("NATIVE/DOC0000001.txt")));
            assertEquals("budget", Files.readString(folder.resolve("TEXT/DOC0000001.txt")));
            List<String> loadFile = Files.readAllLines(folder.resolve("loadfile.dat"));
            assertEquals(2, loadFile.size());
            assertTrue(loadFile.get(1).startsWith("\u00feDOC0000001\u00fe\u0014\u00fememo.txt\u00fe\u0014\u00fe" + md5("budget") + "\u00fe"), loadFile.get(1));
        }
    }

    @Test
    void legalExportWithoutAProductionSetNameDoesNotStart(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            Path folder = temp.resolve("out/legal");
            support.run("<legalExport><productionSetName></productionSetName><exportFolder>" + folder + "</exportFolder></legalExport>");
            assertEquals("Production set name must be specified", support.execution.getWorkflow().getOperations().get(0).getErrorMessage());
            assertFalse(Files.exists(folder));
        }
    }

    @Test
    void legalExportOfAProductionSetNotInTheCaseFails(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.run("<legalExport><productionSetName>Missing</productionSetName><exportFolder>" + temp.resolve("out/legal") + "</exportFolder></legalExport>");
            assertEquals(ExecutionState.ERROR, support.execution.getExecutionState());
            assertEquals("Production set not in case: Missing", support.execution.getWorkflow().getOperations().get(0).getException().getMessage());
        }
    }

    @Test
    void convertingALoadFileKeepsAnEncodedSlashInsideTheChildsName(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            Path mail = Files.writeString(temp.resolve("mail.eml"), "Subject: Q1");
            Path attachment = Files.writeString(temp.resolve("q.pdf"), "figures");
            Path csv = Files.writeString(temp.resolve("items.csv"), "ItemID,FamilyID,ItemFileName,ItemFilePath,Custodian,MD5Hash\n"
                    + "A,A,mail.eml," + mail + ",Smith,\nB,A,Q1%2FQ2.pdf," + attachment + ",Smith,\n");
            Path nli = temp.resolve("out/items.nli");
            support.run("<convertLoadfileNuixLogicalImage><loadfile>" + csv + "</loadfile><nliFile>" + nli + "</nliFile>"
                    + "<familyIdColumn>FamilyID</familyIdColumn></convertLoadfileNuixLogicalImage>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(nli.toFile())) {
                String xml = new String(zip.getInputStream(zip.getEntry("._metadata/image_contents.xml")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(xml.contains("<LocationURI>/mail.eml/Q1%2FQ2.pdf</LocationURI>"), xml);
            }
        }
    }

    static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
