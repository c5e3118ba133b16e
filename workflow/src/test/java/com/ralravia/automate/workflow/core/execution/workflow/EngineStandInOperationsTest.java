package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.AddEvidenceOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddEvidenceRepositoryOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddItemsToClusterRunOperation;
import com.ralravia.automate.workflow.core.execution.operations.AnalyzeWithNlpOperation;
import com.ralravia.automate.workflow.core.execution.operations.DateRangeFilterOperation;
import com.ralravia.automate.workflow.core.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExportItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.FilterEmailsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenerateDomainFieldsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.ralravia.automate.workflow.core.execution.operations.LogicalImageExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.RemoveEntitiesOperation;
import com.ralravia.automate.workflow.core.execution.operations.ReplaceItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.RescanEvidenceRepositoriesOperation;
import com.ralravia.automate.workflow.core.execution.operations.SearchAndAssignCustodiansOperation;
import com.ralravia.automate.workflow.core.execution.operations.SemanticConfigureOperation;
import com.ralravia.automate.workflow.core.execution.operations.SemanticFindSimilarItemsOperation;
import com.ralravia.automate.workflow.core.execution.options.addevidence.LoadfileType;
import com.ralravia.automate.workflow.core.execution.options.addevidence.SourceScope;
import com.ralravia.automate.workflow.core.execution.options.daterangefilter.DateCriteria;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import nuix.Case;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operations whose engine calls run on the engine stand-in's OCR, imaging, clustering, repositories and search. */
class EngineStandInOperationsTest {
    /**
     * A raw message with CRLF line ends and a blank line before the body. The recipient's domain
     * is what the domain fields are later checked for.
     */
    private static final String EMAIL = "From: Ann <ann@example.com>\r\nTo: bob@corp.example.org\r\nSubject: Budget\r\n\r\nThe budget";

    @TempDir
    Path temp;

    private static void assertFinished(WorkflowTestSupport support) {
        assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
    }

    @Test
    void printedImagesAreStoredAndOcrReadsTheTextOfPdfs() throws Exception {
        // scan.pdf is written under the evidence folder before the case is built, so it loads with
        // memo.txt, as the path "Evidence 1/evidence/scan.pdf" shows.
        Files.createDirectories(temp.resolve("evidence"));
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // The text starts 50 points from the left and 700 points from the bottom of the
                // page.
                content.newLineAtOffset(50, 700);
                content.showText("scanned invoice");
                content.endText();
            }
            pdf.save(temp.resolve("evidence/scan.pdf").toFile());
        }
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "quarterly budget")) {
            GeneratePrintedImagesOperation images = new GeneratePrintedImagesOperation();
            images.scope = "name:memo.txt";
            // Images are made for memo.txt only. The OCR operation runs with its defaults and
            // still has to read the PDF's text.
            support.run(images, new OcrOperation());
            assertFinished(support);
            assertEquals(List.of("memo.txt"), support.names("has-stored:printed-image"));
            assertEquals(List.of("scan.pdf"), support.names("invoice AND properties:OCRed"), support.execution.getExecutionLog());
            // the stage the OCR reports for each item is shown in its text
            String runningLog = support.runningLog(1);
            assertTrue(runningLog.contains("OCR: Evidence 1/evidence/scan.pdf"), runningLog);
        }
    }

    @Test
    void exportItemsWritesPrintedImageProductsWithAnEdrmXmlLoadFile(@TempDir Path out) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "quarterly budget")) {
            ExportItemsOperation export = new ExportItemsOperation();
            export.scope = "name:memo.txt";
            // Natives and text are left out, so the load file lists only the four products checked
            // below.
            export.exportFileTypeNative = false;
            export.exportFileTypeText = false;
            export.exportFileTypePdf = true;
            export.exportFileTypeImage = true;
            export.exportFileTypeThumbnail = true;
            export.exportFileTypeXhtmlReport = true;
            export.legalExportType = LegalExportType.EDRM_XML;
            export.exportFolder = out.toString();
            support.run(export);
            assertFinished(support);
            String xml = Files.readString(out.resolve("loadfile.xml"));
            Path pdfFile = null;
            // the PDF and TIFF are files of type Image, in this order
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("FileType=\"(\\w+)\"><ExternalFile FilePath=\"([^\"]*)\" FileName=\"([^\"]*)\"").matcher(xml);
            // Each product is written "FileType.extension". For example, "Image.pdf" needs
            // FileType="Image" and a file name ending in ".pdf". The matches must come in this
            // order.
            for (String product : List.of("Image.pdf", "Image.tif", "THUMBNAIL.png", "XHTML_REPORT.xhtml")) {
                assertTrue(file.find() && file.group(3).endsWith(product.substring(product.indexOf('.'))) && product.startsWith(file.group(1) + "."), xml);
                // FilePath is relative to the export folder. The first product found, the PDF, is
                // kept for reading back.
                Path productFile = out.resolve(file.group(2)).resolve(file.group(3));
                assertTrue(Files.size(productFile) > 0, product);
                pdfFile = pdfFile == null ? productFile : pdfFile;
            }
            try (PDDocument pdf = Loader.loadPDF(pdfFile.toFile())) {
                assertTrue(new PDFTextStripper().getText(pdf).contains("quarterly budget"));
            }
        }
    }

    @Test
    void clusterRunGroupsNearDuplicatesThatThreadingDetectionTags() throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "the quarterly budget is attached here",
                "copy.txt", "the quarterly budget is attached here", "lunch.txt", "lunch on friday at noon")) {
            AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
            cluster.scope = "kind:document";
            // The cluster run comes first so that threading detection has clusters to tag. Either
            // budget item can be the endpoint, so the pair is compared as a set.
            support.run(cluster, new DetectThreadingAttachmentImpliedOperation());
            assertFinished(support);
            String tag = "tag:\"Threading|Cluster run|Items|";
            assertEquals(List.of("lunch.txt"), support.names(tag + "Inclusive|Singular\""));
            List<String> endpoint = support.names(tag + "Inclusive|Endpoint\"");
            List<String> nonInclusive = support.names(tag + "Non Inclusive\"");
            assertEquals(1, endpoint.size());
            assertEquals(Set.of("memo.txt", "copy.txt"), Set.of(endpoint.get(0), nonInclusive.get(0)));
        }
    }

    @Test
    void evidenceRepositoryEntriesAreLoadedOnRescanAndItemsReplacedFromSourceData() throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            Path repository = Files.createDirectories(temp.resolve("repository/box1"));
            Files.writeString(repository.resolve("new.txt"), "arrived later");
            Path replacements = Files.createDirectories(temp.resolve("replacements"));
            // The replacement is named after the MD5 of memo.txt's content, and its new text marks
            // that memo.txt was replaced.
            Files.writeString(replacements.resolve(ExportOperationsTest.md5("budget") + ".txt"), "revised budget");
            AddEvidenceRepositoryOperation add = new AddEvidenceRepositoryOperation();
            add.source = temp.resolve("repository").toString();
            ReplaceItemsOperation replace = new ReplaceItemsOperation();
            replace.sourceFolder = replacements.toString();
            // The order matters: the repository is added, the rescan loads new.txt, then items are
            // replaced.
            support.run(add, new RescanEvidenceRepositoriesOperation(), replace);
            assertFinished(support);
            // Only the first hit is checked, since several items may carry the name box1.
            assertEquals(List.of("box1"), support.names("name:box1 AND kind:container").subList(0, 1));
            assertEquals(List.of("new.txt"), support.names("arrived"));
            assertEquals(List.of("memo.txt"), support.names("revised"));
        }
    }

    @Test
    void addEvidenceLoadsTheItemsOfAConcordanceLoadFile(@TempDir Path out) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            AddEvidenceOperation add = new AddEvidenceOperation();
            add.sourceScope = SourceScope.LOADFILE;
            add.loadfileType = LoadfileType.CONCORDANCE;
            // The load file does not exist yet. The first run writes it by exporting a
            // production-set item, and the second run loads it back.
            add.source = out.resolve("loadfile.dat").toString();
            add.evidenceName = "Evidence 2";
            support.run("<addToProductionSet><scope>name:memo.txt</scope><productionSetName>Prod</productionSetName><documentIdPrefix>DOC</documentIdPrefix></addToProductionSet>"
                    + "<legalExport><exportFolder>" + out + "</exportFolder></legalExport>");
            support.run(add);
            assertFinished(support);
            // properties:DOC0000001 shows that the document ID from the load file survived the
            // round trip.
            assertEquals(List.of("memo.txt"), support.names("path-name:\"Evidence 2\" AND budget AND properties:DOC0000001"));
        }
    }

    @Test
    void logicalImageExportWritesTheNativesWithAListing(@TempDir Path out) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            LogicalImageExportOperation export = new LogicalImageExportOperation();
            export.scope = "name:memo.txt";
            export.exportFolder = out.toString();
            support.run(export);
            assertFinished(support);
            assertEquals("budget", Files.readString(out.resolve("logical-image/items/Evidence 1/evidence/memo.txt")));
            List<String> listing = Files.readAllLines(out.resolve("logical-image/listing.csv"));
            // The listing is one header line plus one row for memo.txt.
            assertEquals(2, listing.size());
            assertTrue(listing.get(1).endsWith("\"Evidence 1/evidence/memo.txt\",\"" + ExportOperationsTest.md5("budget") + "\",\"items/Evidence 1/evidence/memo.txt\""), listing.get(1));
        }
    }

    @Test
    void operationsSearchingWithTheirDefaultQueriesFinish() throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget", "message.eml", EMAIL)) {
            GenerateDomainFieldsOperation domains = new GenerateDomainFieldsOperation();
            domains.resultsOutputCustomMetadata = true;
            domains.resultsOutputCsv = false;
            DateRangeFilterOperation byProperty = new DateRangeFilterOperation();
            byProperty.dateCriteria = DateCriteria.DATE_PROPERTIES;
            byProperty.actionName = "Created this year";
            // The unnamed operations run with their default queries. The default date filter tags
            // "Action name", and byProperty tags "Created this year".
            support.run(new ExcludeItemsOperation(), new FilterEmailsOperation(), domains, new RemoveEntitiesOperation(),
                    new SearchAndAssignCustodiansOperation(), new DateRangeFilterOperation(), byProperty);
            assertFinished(support);
            assertEquals(List.of("message.eml"), support.names("has-communication:1"));
            Case nuixCase = support.openCase();
            // The case opened here is closed even when an assertion fails.
            try {
                assertTrue(nuixCase.search("name:message.eml").get(0).getCustomMetadata().values().stream()
                        .anyMatch(value -> String.valueOf(value).contains("corp.example.org")), support.execution.getExecutionLog());
                // Both date filters must tag as many items as are audited.
                assertEquals(nuixCase.count("flag:audited"), nuixCase.count("tag:\"Action name\""));
                assertEquals(nuixCase.count("flag:audited"), nuixCase.count("tag:\"Created this year\""));
            } finally {
                nuixCase.close();
            }
        }
    }

    @Test
    void semanticOperationsRunOnTheEngineVersionAndNlpStopsOnItsOwnPrerequisite() throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "the quarterly budget is attached",
                "copy.txt", "attached is the quarterly budget", "lunch.txt", "lunch on friday")) {
            // These modules let the semantic and NLP operations pass their licence checks.
            support.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "WORKFLOW_LEGAL", "SEMANTIC", "SEMANTIC_TEXT_SEARCH", "NLP"));
            SemanticConfigureOperation configure = new SemanticConfigureOperation();
            configure.useSemanticService = false;
            SemanticFindSimilarItemsOperation similar = new SemanticFindSimilarItemsOperation();
            similar.scope = "name:memo.txt";
            support.run(configure, similar);
            assertFinished(support);
            assertEquals(List.of("copy.txt"), support.names("tag:\"Analysis|SimilarItems\""));

            // Run alone without a configure NLP operation, it must fail on its own prerequisite.
            // Being the only operation, it is operation 0.
            support.run(new AnalyzeWithNlpOperation());
            Operation nlp = support.execution.getWorkflow().getOperations().get(0);
            assertEquals("Missing configure NLP operation", nlp.getErrorMessage());
        }
    }
}
