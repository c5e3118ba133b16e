// Stand-in for the document engine API (a host program not available here): the printed image of an item.
package nuix.standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuix.MutablePrintedImage;
import nuix.PrintedImageInfo;
import nuix.PrintedPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A printed image is a PDF of the item's text (name and text, in Helvetica, on A4 pages), stored
 * in the case folder under Stores/Printed Images/&lt;guid&gt;.pdf once generated.
 */
class StandInPrintedImage implements MutablePrintedImage {
    private static final int LINES_PER_PAGE = 60;
    private static final int CHARS_PER_LINE = 95;
    private final StandInItem item;

    StandInPrintedImage(StandInItem item) {
        this.item = item;
    }

    /** The stored PDF, generating it first if the item has none. */
    static Path stored(StandInItem item, boolean regenerate) throws IOException {
        if (regenerate || item.data.printedImage == null || !Files.isRegularFile(Paths.get(item.data.printedImage))) {
            new StandInPrintedImage(item).generate();
        }
        return Paths.get(item.data.printedImage);
    }

    @Override
    public void generate() throws IOException {
        Path target = item.owner().location.toPath().resolve("Stores").resolve("Printed Images").resolve(item.getGuid() + ".pdf");
        Files.createDirectories(target.getParent());
        List<String> lines = new ArrayList<>();
        lines.add(item.getName());
        lines.add("");
        String text = item.data.text == null ? "" : item.data.text;
        for (String line : text.split("\r?\n", -1)) {
            do {
                lines.add(line.substring(0, Math.min(CHARS_PER_LINE, line.length())));
                line = line.substring(Math.min(CHARS_PER_LINE, line.length()));
            } while (!line.isEmpty());
        }
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument()) {
            for (int first = 0; first < lines.size(); first += LINES_PER_PAGE) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(12);
                    content.newLineAtOffset(40, page.getMediaBox().getHeight() - 50);
                    for (String line : lines.subList(first, Math.min(lines.size(), first + LINES_PER_PAGE))) {
                        content.showText(printable(font, line));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(target.toFile());
        }
        item.data.printedImage = target.toString();
        item.owner().save();
    }

    /** The line with the characters the font cannot show replaced by '?'. */
    private static String printable(PDType1Font font, String line) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            String c = String.valueOf(line.charAt(i));
            try {
                font.encode(c);
                result.append(c);
            } catch (IOException | IllegalArgumentException e) {
                result.append('?');
            }
        }
        return result.toString();
    }

    /** Imports a PDF (such as an OCRed one) as the item's stored printed image. */
    static void importPdf(nuix.Item item, java.io.File pdf) throws IOException {
        StandInItem standInItem = (StandInItem) item;
        Path target = standInItem.owner().location.toPath().resolve("Stores").resolve("Printed Images").resolve(item.getGuid() + ".pdf");
        Files.createDirectories(target.getParent());
        Files.copy(pdf.toPath(), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        standInItem.data.printedImage = target.toString();
        standInItem.owner().save();
    }

    @Override
    public PrintedImageInfo getInfo() {
        boolean printed = item.data.printedImage != null && Files.isRegularFile(Paths.get(item.data.printedImage));
        return new PrintedImageInfo() {
            @Override
            public boolean isSlipSheet() {
                // Always false in this stub, which makes no slip sheets, whereas the engine
                // reports true for an item printed as a slip sheet.
                return false;
            }

            @Override
            public boolean wasPrinted() {
                return printed;
            }
        };
    }

    @Override
    public int getPageCount() {
        return getPages().size();
    }

    @Override
    public List<? extends PrintedPage> getPages() {
        try {
            Path pdf = stored(item, false);
            List<PrintedPage> pages = new ArrayList<>();
            try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    int index = i;
                    PDRectangle box = document.getPage(i).getMediaBox();
                    pages.add(new PrintedPage() {
                        @Override
                        public double getPageHeight() {
                            return box.getHeight();
                        }

                        @Override
                        public double getPageWidth() {
                            return box.getWidth();
                        }

                        /** Rendered at option "zoom" (1 if not set) times 72 dots per inch. */
                        @Override
                        public BufferedImage getPageImage(Map<String, Object> options) {
                            Object zoom = options == null ? null : options.get("zoom");
                            try (PDDocument rendered = Loader.loadPDF(pdf.toFile())) {
                                return new PDFRenderer(rendered).renderImage(index, zoom instanceof Number ? ((Number) zoom).floatValue() : 1f);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        }
                    });
                }
            }
            return pages;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
