/*
 * Performs OCR by sending an image to a generative AI chat service and saving the reply as a text
 * file. The constructor stores the prompts and optional sampling limits and hands the parent an
 * empty token tally. ocrImageFile sends an optional system message from the context prompt plus a
 * user message with the transcription prompt and the base64 image. It makes one completion request
 * and wraps the reply and its token usage in an OcrResult. Rotation and the test hook are no-ops.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

public class GenAiOcrUtils extends OcrUtils{

    private String contextPrompt;

    private String transcriptionPrompt;

    private GenAiHelper genAiHelper;

    /**
     * When false, the paired value is ignored and the request leaves that setting unset.
     */
    private boolean temperatureEnabled;

    private double temperature;

    private boolean maxTokensEnabled;

    private int maxTokens;

    public GenAiOcrUtils(ExecutionContext executionContext, Operation operation, Path defaultTempFolder,
                         String contextPrompt, String transcriptionPrompt, GenAiHelper genAiHelper,
                         boolean temperatureEnabled, double temperature, boolean maxTokensEnabled,
                         int maxTokens) throws IOException {
        super(executionContext, operation, defaultTempFolder, new GenAiConsumption(null, null));
        this.contextPrompt = contextPrompt;
        this.transcriptionPrompt = transcriptionPrompt;
        this.genAiHelper = genAiHelper;
        this.temperatureEnabled = temperatureEnabled;
        this.temperature = temperature;
        this.maxTokensEnabled = maxTokensEnabled;
        this.maxTokens = maxTokens;
    }

    @Override
    public void test() throws IOException {

    }

    @Override
    protected Path autoRotateImage(Path image, Path sourceImagePath, Path tempFolder, Path destinationText,
                                   BufferedImage sourceImageContent, int rasterizeDpi, long startEpoch,
                                   double totalAngle, String label){
        return image;
    }

    @Override
    protected OcrResult ocrImageFile(long startEpoch, Path sourceImage, Path destinationText,
                                     boolean createSearchablePdf, Path destinationPdf, Integer expectedPages,
                                     Path tempPath, AtomicLong pagesProcessed) {

        // Initialised empty so the FAILED result in the catch still carries a consumption, with
        // null counts if the failure came before any reply.
        GenAiConsumption consumption = new GenAiConsumption(null, null);

        try {
            byte[] imageBytes = Files.readAllBytes(sourceImage);
            String imageBase64 = Base64.getEncoder().encodeToString(imageBytes);

            List<GenAiMessage> messages = new ArrayList<>();

            // A null or empty context prompt adds no system message.
            if(contextPrompt != null && contextPrompt.length() > 0) {
                messages.add(new GenAiMessage("system", contextPrompt));
            }

            // The MIME type sent with the image is looked up from the lower-cased extension, so a
            // .PNG file and a .png file map to the same type.
            String fileExtension = FileUtils.getFileExtension(sourceImage.getFileName().toString()).toLowerCase();
            String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);

            List<DataElement> images = new ArrayList<>();
            images.add(new DataElement(mimeType, imageBase64));

            messages.add(new GenAiMessage("user", transcriptionPrompt, images));

            // The id is derived from the absolute path joined with the current time, so it changes
            // between runs on the same file.
            String id = UidUtils.fromString(sourceImage.toAbsolutePath().toString() + DateTime.now());
            GenAiRequest request = new GenAiRequest(id, messages);
            if(temperatureEnabled){
                request.setTemperature(temperature);
            }
            if(maxTokensEnabled){
                request.setMaxResponseTokens(maxTokens);
            }
            GenAiResponse response = genAiHelper.getCompletions(request);

            String text = response.getMessage().getContent();
            // Usage is recorded before the text is checked, so even an UNSUPPORTED result reports
            // the tokens spent.
            consumption = new GenAiConsumption(
                    response.getUsage().getPromptTokens(),
                    response.getUsage().getCompletionTokens());

            // A reply with null content is treated as unsupported rather than failed, and no text
            // file is written.
            if(text == null){
                return new OcrResult("", consumption, OcrStatus.UNSUPPORTED, 1);
            }

            // .txt is appended to the full destination name, e.g. out/page1 becomes out/page1.txt.
            Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
            if(!Files.exists(destinationTextWithExtension.getParent())) {
                try {
                    Files.createDirectories(destinationTextWithExtension.getParent());
                } catch (IOException e) {
                    // A failure here is only logged; opening the stream below then raises an
                    // IOException, which the catch turns into FAILED.
                    LOGGER.error("Failed to create directory for destination text file: " +
                            destinationTextWithExtension.getParent(), e);
                }
            }
            Writer writer = new OutputStreamWriter(Files.newOutputStream(destinationTextWithExtension),
                    StandardCharsets.UTF_8);
            writer.write(text);
            writer.close();
            return new OcrResult("", consumption, OcrStatus.SUCCESS, 1);

        } catch (IOException e) {
            // An IOException from reading the image or writing the text becomes FAILED with a
            // printable message; other exception types propagate.
            return new OcrResult(ExceptionUtils.getExceptionPrintableMessage(e), consumption, OcrStatus.FAILED, 1);
        }
    }
}
