package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.MarkdownReportOperation;
import com.ralravia.automate.workflow.core.execution.operations.ProcessingReportOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScanCaseStatisticsOperation;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nuix.Case;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportOperationsTest {

    @Test
    void scanCaseStatisticsCountsAndSizesTheItemsOfEachEvidenceContainer(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            support.run("<scanCaseStatistics/>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            ScanCaseStatisticsOperation operation = (ScanCaseStatisticsOperation) support.execution.getWorkflow().getOperations().get(0);
            NuixCaseStat stat = operation.getUtilizationRecords().getNuixCaseStats().stream()
                    .filter(s -> s.getMetricType().equals("Evidence Container")).findFirst().orElseThrow();
            // the container, the folder and the two files; the files are audited and physical
            assertEquals(List.of("Evidence 1", 4L, 2L, 11L, 2L, 11L), List.of(stat.getMetricValue(), stat.getItemsCount(),
                    stat.getAuditedCount(), stat.getAuditedSize(), stat.getPhysicalCount(), stat.getPhysicalSize()));
        }
    }

    @Test
    void scanCaseStatisticsSizesDigestsByTheCustomDigestSizeField(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path sizes = Files.writeString(temp.resolve("sizes.csv"), "itemname,Billed Size\nmemo.txt,5000\n");
            support.run("<configureParameters><staticParameters><parameter><name>{custom_digest_size_metadata_field_name}</name>"
                    + "<value>Billed Size</value></parameter></staticParameters></configureParameters>"
                    + "<assignCustomMetadata><scope>flag:audited</scope><metadataFile>" + sizes + "</metadataFile></assignCustomMetadata>"
                    + "<scanCaseStatistics><computeDigestSize>true</computeDigestSize></scanCaseStatistics>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            ScanCaseStatisticsOperation operation = (ScanCaseStatisticsOperation) support.execution.getWorkflow().getOperations().get(2);
            NuixCaseStat stat = operation.getUtilizationRecords().getNuixCaseStats().stream()
                    .filter(s -> s.getMetricType().equals("Evidence Container")).findFirst().orElseThrow();
            // only memo.txt has the field
            assertEquals(5000L, stat.getDigestSize());
        }
    }

    @Test
    void treeCountSizeReportCountsAndSizesTheItemsUnderEachFolder(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path report = temp.resolve("out/tree.xlsx");
            String home = System.setProperty("user.home", temp.toString());
            try {
                support.run("<treeCountSizeReport><reportLocation>" + report + "</reportLocation><sizeUnit>B</sizeUnit></treeCountSizeReport>");
            } finally {
                System.setProperty("user.home", home);
            }
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            try (XSSFWorkbook workbook = new XSSFWorkbook(report.toFile())) {
                // path, size, items and containers of the evidence and of its folder
                assertEquals(List.of("Evidence 1", 11.0, 2.0, 1.0), cells(workbook.getSheetAt(0).getRow(4), 2, 5));
                assertEquals(List.of("Evidence 1\\evidence", 11.0, 2.0, 0.0), cells(workbook.getSheetAt(0).getRow(5), 2, 5));
            }
        }
    }

    @Test
    void processingReportCountsTheItemsOfEachStage(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            Path report = temp.resolve("out/report.xlsx");
            String home = System.setProperty("user.home", temp.toString());
            try {
                support.run("<report><reportLocation>" + report + "</reportLocation></report>");
            } finally {
                System.setProperty("user.home", home);
            }
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            try (XSSFWorkbook workbook = new XSSFWorkbook(report.toFile())) {
                // items per stage: source data (the files), extracted (all), material (the files),
                // post exclusions, post deduplication (all: only the files have digests), export
                assertEquals(List.of("Evidence 1", 2.0, 4.0, 2.0, 2.0, 4.0, 0.0), cells(workbook.getSheet("Processing overview").getRow(5), 1, 7));
                assertEquals(List.of("Document", "txt", 2.0), cells(workbook.getSheet("Material items by extension").getRow(4), 1, 3));
            }
        }
    }

    @Test
    void processingReportSkipsAStageWithABlankName(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            ProcessingReportOperation report = new ProcessingReportOperation();
            report.reportLocation = temp.resolve("out/report.xlsx").toString();
            report.processingStages.add(new Object[] {"", "flag:audited", SizeMethod.AUDITED_SIZE, false});
            String home = System.setProperty("user.home", temp.toString());
            try {
                support.run(report);
            } finally {
                System.setProperty("user.home", home);
            }
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            try (XSSFWorkbook workbook = new XSSFWorkbook(Path.of(report.reportLocation).toFile())) {
                assertEquals(List.of("Evidence 1", 2.0, 4.0, 2.0, 2.0, 4.0, 0.0), cells(workbook.getSheet("Processing overview").getRow(5), 1, 7));
            }
        }
    }

    private static List<Object> cells(Row row, int from, int to) {
        List<Object> values = new ArrayList<>();
        for (int column = from; column <= to; column++) {
            Cell cell = row.getCell(column);
            values.add(cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : cell.getNumericCellValue());
        }
        return values;
    }

    @Test
    void markdownReportPerItemPutsEachItemIntoItsOwnCopyOfTheTemplate(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            support.licenceInfo.getModules().add("GEN_AI_EXPERIMENTAL");
            Path template = temp.resolve("template.docx");
            try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(template)) {
                document.createParagraph().createRun().setText("Template");
                document.write(out);
            }
            MarkdownReportOperation report = new MarkdownReportOperation();
            report.contentLocation = SourceTextLocation.TEXT;
            report.scope = "flag:audited";
            report.customReportTemplatePath = template.toString();
            report.reportLocation = temp.resolve("out/{item_name}.docx").toString();
            support.run(report);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(List.of("Template", "budget"), paragraphs(temp.resolve("out/memo.txt.docx")));
            assertEquals(List.of("Template", "alpha"), paragraphs(temp.resolve("out/note.txt.docx")));
        }
    }

    @Test
    void markdownReportRemovesItsRunMarkerTagAfterTaggingFailedItems(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "note.txt", "alpha")) {
            support.licenceInfo.getModules().add("GEN_AI_EXPERIMENTAL");
            // failed-item tagging and untagging of successes are on by default
            MarkdownReportOperation report = new MarkdownReportOperation();
            report.contentLocation = SourceTextLocation.TEXT;
            report.scope = "flag:audited";
            report.reportLocation = temp.resolve("out/{item_name}.docx").toString();
            support.run(report);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Case nuixCase = support.openCase();
            try {
                assertEquals(List.of(), nuixCase.getAllTags().stream().filter(tag -> tag.startsWith("Automate|System|Run|")).toList());
            } finally {
                nuixCase.close();
            }
        }
    }

    @Test
    void markdownReportWritesABareFileNameToTheWorkingFolder(@TempDir Path temp) throws Exception {
        Path written = Path.of("markdown-report-test.docx").toAbsolutePath();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().add("GEN_AI_EXPERIMENTAL");
            MarkdownReportOperation report = new MarkdownReportOperation();
            report.content = "Summary";
            report.reportLocation = "markdown-report-test.docx";
            support.run(report);
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(List.of("Summary"), paragraphs(written));
        } finally {
            Files.deleteIfExists(written);
        }
    }

    private static List<String> paragraphs(Path docx) throws Exception {
        try (InputStream in = Files.newInputStream(docx); XWPFDocument document = new XWPFDocument(in)) {
            return document.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.toList());
        }
    }
}
