package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Native OCR through the Tesseract engine installed on this machine (README: tesseract-ocr). */
class NativeOcrOperationsTest {

    @Test
    void nativeOcrImagesWritesTheTextOfAnImage(@TempDir Path temp) throws Exception {
        Path images = Files.createDirectories(temp.resolve("images"));
        ImageIO.write(textImage("Quarterly budget"), "png", images.resolve("scan.png").toFile());

        String recognized = recognize(temp, images);
        assertTrue(recognized.contains("Quarterly budget"), recognized);
    }

    @Test
    void nativeOcrOfATwoPagePdfSeparatesThePagesWithAFormFeed(@TempDir Path temp) throws Exception {
        Path images = Files.createDirectories(temp.resolve("images"));
        try (PDDocument pdf = new PDDocument()) {
            for (String line : List.of("Quarterly budget", "Annual report")) {
                BufferedImage image = textImage(line);
                // A page of 640 x 120 points, the image's size in pixels, so drawing at 0,0 at
                // scale one fills the page.
                PDPage page = new PDPage(new PDRectangle(640, 120));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0);
                }
            }
            pdf.save(images.resolve("scan.pdf").toFile());
        }

        // The limit of -1 keeps trailing empty strings, so a form feed after the last page gives
        // three pieces and fails the count.
        String[] pages = recognize(temp, images).split("\f", -1);
        assertEquals(2, pages.length, String.join("|", pages));
        assertTrue(pages[0].contains("Quarterly budget") && pages[1].contains("Annual report"), String.join("|", pages));
    }

    /** Runs Native OCR Images over the folder and answers the text it wrote for scan.png or scan.pdf. */
    private static String recognize(Path temp, Path images) throws Exception {
        // The case goes in its own subfolder so it stays apart from the images and text folders
        // under temp.
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp.resolve("case"), "memo.txt", "budget")) {
            // NATIVE_OCR has to be licensed alongside WORKFLOW_ENGINE for this operation.
            support.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "NATIVE_OCR"));
            Path text = temp.resolve("text");
            support.run("<nativeOcrImages><sourceImagesFolder>" + images + "</sourceImagesFolder><destinationTextFolder>" + text
                    + "</destinationTextFolder><createSearchablePdf>false</createSearchablePdf></nativeOcrImages>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            // The text file takes the source's base name with ".txt", for both scan.png and
            // scan.pdf.
            return Files.readString(text.resolve("scan.txt"));
        }
    }

    /** A 640 x 120 image of one line of black text on white. */
    private static BufferedImage textImage(String line) {
        BufferedImage image = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 120);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        // A baseline at 75 with a 48-point font keeps the glyphs inside the 120-pixel height.
        graphics.drawString(line, 30, 75);
        graphics.dispose();
        return image;
    }
}
