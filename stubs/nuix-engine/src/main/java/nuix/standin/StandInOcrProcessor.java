// Stand-in for the document engine API (a host program not available here): runs OCR on items.
package nuix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.OcrProcessor;
import nuix.profile.OcrProfile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * OCR without character recognition: the text recognised for an item is the text of its PDF
 * (read with PDFBox from the item's source, if it is a PDF, else from its stored printed image),
 * or its own text if it has one. The text replaces the item's text ("textModification"
 * "overwrite") or is appended to it ("append", the default) unless the item already holds it,
 * and the item gets the property "OCRed" = true. An item whose text is still empty fails.
 */
class StandInOcrProcessor implements OcrProcessor {
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private final List<ItemEventCallback> callbacks = new ArrayList<>();

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParallelProcessingSettings(Map<?, ?> settings) {
        parallelProcessingSettings.clear();
        // These settings are only stored and read back; no job in this stub uses them, whereas the
        // engine takes its worker count for OCR from them.
        parallelProcessingSettings.putAll((Map<String, Object>) settings);
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public ExportProcessingJob processAsync(List<Item> items, Map<Object, Object> options) {
        return start(items, options == null ? "append" : String.valueOf(options.getOrDefault("textModification", "append")));
    }

    /**
     * The profile is ignored in this stub and the text is always appended, whereas the engine runs
     * OCR with the settings the profile holds.
     */
    @Override
    public ExportProcessingJob processAsync(List<Item> items, OcrProfile profile) {
        return start(items, "append");
    }

    private ExportProcessingJob start(List<Item> items, String textModification) {
        StandInExportJob job = new StandInExportJob(new ArrayList<>(items), callbacks) {
            @Override
            void export(Item item, Map<String, String> row) throws IOException {
                StandInItem standInItem = (StandInItem) item;
                CaseData.ItemData data = standInItem.data;
                String recognised = recognise(standInItem);
                String text = data.text == null || data.text.isEmpty() || textModification.equals("overwrite") ? recognised
                        : data.text.contains(recognised) ? data.text : data.text + "\n" + recognised;
                if (text.trim().isEmpty()) {
                    throw new IOException("No text recognised in " + item.getName());
                }
                data.text = text;
                data.properties.put("OCRed", TypedValue.of(true));
                standInItem.owner().save();
            }

            @Override
            void finishExport(List<Map<String, String>> rows) {
            }
        };
        job.stage("ocr");
        job.start();
        return job;
    }

    private static String recognise(StandInItem item) throws IOException {
        java.nio.file.Path pdf = null;
        if ("application/pdf".equals(item.data.mimeType) && item.data.sourcePath != null) {
            pdf = java.nio.file.Paths.get(item.data.sourcePath);
        } else if (item.data.printedImage != null) {
            pdf = java.nio.file.Paths.get(item.data.printedImage);
        }
        if (pdf == null || !java.nio.file.Files.isRegularFile(pdf)) {
            return item.data.text == null ? "" : item.data.text;
        }
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(document).trim();
        }
    }
}
