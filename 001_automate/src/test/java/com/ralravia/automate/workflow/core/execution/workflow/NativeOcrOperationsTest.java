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
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Native OCR through the Tesseract engine installed on this machine (README: tesseract-ocr). */
class NativeOcrOperationsTest {

    @Test
    void nativeOcrImagesWritesTheTextOfAnImage(@TempDir Path temp) throws Exception {
        Path images = Files.createDirectories(temp.resolve("images"));
        BufferedImage image = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 120);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString("Quarterly budget", 30, 75);
        graphics.dispose();
        ImageIO.write(image, "png", images.resolve("scan.png").toFile());

        try (WorkflowTestSupport support = new WorkflowTestSupport(temp.resolve("case"), "memo.txt", "budget")) {
            support.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "NATIVE_OCR"));
            Path text = temp.resolve("text");
            support.run("<nativeOcrImages><sourceImagesFolder>" + images + "</sourceImagesFolder><destinationTextFolder>" + text
                    + "</destinationTextFolder><createSearchablePdf>false</createSearchablePdf></nativeOcrImages>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            String recognized = Files.readString(text.resolve("scan.txt"));
            assertTrue(recognized.contains("Quarterly budget"), recognized);
        }
    }
}
