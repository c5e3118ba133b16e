// Stand-in for the document engine API (a host program not available here): exports items as files to a folder.
package nuix.standin;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.profile.ImagingProfile;

/**
 * Writes, for each item, the products asked for: "native" (a copy of the source file), "text"
 * (the item text), "pdf" (the item's stored printed image, generated first if it has none or
 * option "regenerateStored" is true), "tiff" (the printed image's pages as one TIFF), "thumbnail"
 * (its first page as a small PNG) and "xhtml_report" (a page of the item's fields and text), each
 * in its own folder (option "path", by default the export folder itself for natives, else the
 * product's name in upper case) and named as option "naming" says (guid, in a folder of the GUID's
 * first three characters; md5, item_name...) or by document number when a production set is
 * given, else by GUID; then the load files asked for:
 * "concordance" and "relativity" (loadfile.dat, Concordance delimiters), "csv" (loadfile.csv), a
 * summary report ("csv_summary_report", summary-report.csv; "xhtml_summary_report",
 * summary-report.xhtml), "edrm_xml" (loadfile.xml; "edrm_xml_zip" also zips it with the products
 * into loadfile.zip), any other type as a CSV file &lt;type&gt;-loadfile.csv, listing each item
 * with its product paths and the fields of the load file's metadata profile, if one is given.
 */
public class StandInBatchExporter implements BatchExporter {
    private final Path exportFolder;
    private final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> loadFiles = new LinkedHashMap<>();
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private final List<ItemEventCallback> callbacks = new ArrayList<>();
    private Map<String, Object> numberingOptions;
    private Map<String, Object> traversalOptions;
    private ImagingProfile imagingProfile;
    private String productionProfileName;

    StandInBatchExporter(String exportFolder) {
        this.exportFolder = Paths.get(exportFolder);
    }

    @Override
    public void addProduct(String type, Map<String, Object> options) {
        if (!List.of("native", "text", "pdf", "tiff", "thumbnail", "xhtml_report").contains(type)) {
            throw StandInItem.notStoodIn("Export product '" + type + "'");
        }
        products.put(type, options == null ? new LinkedHashMap<>() : new LinkedHashMap<>(options));
    }

    @Override
    public void addLoadFile(String type, Map<String, Object> options) {
        loadFiles.put(type, options == null ? new LinkedHashMap<>() : new LinkedHashMap<>(options));
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParallelProcessingSettings(Map<?, ?> settings) {
        // The settings are only stored here and read back by getParallelProcessingSettings; the
        // export never uses them. In Nuix they set the workers that carry out the export.
        parallelProcessingSettings.clear();
        parallelProcessingSettings.putAll((Map<String, Object>) settings);
    }

    @Override
    public void setNumberingOptions(Map<String, Object> options) {
        this.numberingOptions = options;
    }

    @Override
    public void setTraversalOptions(Map<String, Object> options) {
        // Traversal options are only kept. This stub always exports exactly the items in the given
        // list, in that order. Nuix uses these options to choose which items to export, for
        // example an item's descendants as well, and in what order.
        this.traversalOptions = options;
    }

    /** Printed images look the same whatever the profile, so the profile is only kept. */
    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
        this.imagingProfile = profile;
    }

    @Override
    public void setProductionProfile(String profileName) {
        this.productionProfileName = profileName;
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public ExportProcessingJob exportItemsAsync(List<Item> items) {
        return start(null, items);
    }

    @Override
    public ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items) {
        return start(productionSet, items);
    }

    private ExportProcessingJob start(ProductionSet productionSet, List<Item> items) {
        Map<String, String> names = new LinkedHashMap<>();
        if (productionSet != null) {
            for (ProductionSetItem productionSetItem : productionSet.getProductionSetItems()) {
                names.put(productionSetItem.getItem().getGuid(), productionSetItem.getDocumentNumber().toString());
            }
        }
        Map<String, Item> itemsByDocId = new java.util.concurrent.ConcurrentHashMap<>();
        StandInExportJob job = new StandInExportJob(new ArrayList<>(items), callbacks) {
            @Override
            void export(Item item, Map<String, String> row) throws IOException {
                String name = names.getOrDefault(item.getGuid(), item.getGuid());
                itemsByDocId.put(name, item);
                row.put("DOCID", name);
                row.put("NAME", item.getName());
                row.put("MD5", item.getDigests().getMd5() == null ? "" : item.getDigests().getMd5());
                for (Map.Entry<String, Map<String, Object>> product : products.entrySet()) {
                    Object pathOption = product.getValue().get("path");
                    boolean nativeProduct = product.getKey().equals("native");
                    Path folder = exportFolder.resolve(pathOption != null ? pathOption.toString() : nativeProduct ? "" : product.getKey().toUpperCase());
                    String fileName = fileName(item, name, product.getValue().get("naming"));
                    Files.createDirectories(folder.resolve(fileName).getParent());
                    if (product.getKey().equals("pdf")) {
                        Path stored = StandInPrintedImage.stored((StandInItem) item, Boolean.TRUE.equals(product.getValue().get("regenerateStored")));
                        Path target = folder.resolve(fileName + ".pdf");
                        Files.copy(stored, target, StandardCopyOption.REPLACE_EXISTING);
                        row.put("PDF", exportFolder.relativize(target).toString());
                    } else if (nativeProduct) {
                        StandInItem standInItem = (StandInItem) item;
                        if (standInItem.data.sourcePath == null) {
                            continue;
                        }
                        String extension = item.getCorrectedExtension();
                        Path target = folder.resolve(extension == null || fileName.endsWith("." + extension) ? fileName : fileName + "." + extension);
                        Files.copy(Paths.get(standInItem.data.sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
                        row.put("NATIVE", exportFolder.relativize(target).toString());
                    } else if (product.getKey().equals("text")) {
                        Path target = folder.resolve(fileName + ".txt");
                        Files.write(target, item.getTextObject().toString().getBytes(StandardCharsets.UTF_8));
                        row.put("TEXT", exportFolder.relativize(target).toString());
                    } else if (product.getKey().equals("xhtml_report")) {
                        Path target = folder.resolve(fileName + ".xhtml");
                        Files.write(target, xhtmlReport(item).getBytes(StandardCharsets.UTF_8));
                        row.put("XHTML_REPORT", exportFolder.relativize(target).toString());
                    } else {
                        boolean tiff = product.getKey().equals("tiff");
                        Path target = folder.resolve(fileName + (tiff ? ".tif" : ".png"));
                        writeImages(StandInPrintedImage.stored((StandInItem) item, false), target, tiff);
                        row.put(tiff ? "TIFF" : "THUMBNAIL", exportFolder.relativize(target).toString());
                    }
                }
            }

            @Override
            void finishExport(List<Map<String, String>> rows) throws IOException {
                Files.createDirectories(exportFolder);
                for (Map.Entry<String, Map<String, Object>> loadFileType : loadFiles.entrySet()) {
                    String type = loadFileType.getKey();
                    boolean concordance = type.equals("concordance") || type.equals("relativity");
                    boolean xhtml = type.equals("xhtml_summary_report");
                    boolean edrm = type.startsWith("edrm_xml");
                    Path loadFile = exportFolder.resolve(concordance ? "loadfile.dat" : type.equals("csv") ? "loadfile.csv"
                            : xhtml ? "summary-report.xhtml" : edrm ? "loadfile.xml" : type.endsWith("summary_report") ? "summary-report.csv"
                            : type + "-loadfile.csv");
                    List<Map<String, String>> fileRows = new ArrayList<>();
                    for (Map<String, String> row : rows) {
                        Map<String, String> fileRow = new LinkedHashMap<>(row);
                        if (loadFileType.getValue().get("metadataProfile") instanceof MetadataProfile) {
                            for (MetadataItem field : ((MetadataProfile) loadFileType.getValue().get("metadataProfile")).getMetadata()) {
                                String value = field.evaluate(itemsByDocId.get(row.get("DOCID")));
                                fileRow.put(field.getLocalisedName(), value == null ? "" : value);
                            }
                        }
                        fileRows.add(fileRow);
                    }
                    List<String> columns = new ArrayList<>();
                    for (Map<String, String> row : fileRows) {
                        for (String column : row.keySet()) {
                            if (!columns.contains(column)) {
                                columns.add(column);
                            }
                        }
                    }
                    if (edrm) {
                        writeEdrmXml(loadFile, fileRows, type.endsWith("_zip"));
                        continue;
                    }
                    try (Writer writer = Files.newBufferedWriter(loadFile, StandardCharsets.UTF_8)) {
                        writer.write(xhtml ? "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><table>\r\n" : "");
                        writer.write(line(columns, concordance, xhtml));
                        for (Map<String, String> row : fileRows) {
                            List<String> values = new ArrayList<>();
                            for (String column : columns) {
                                values.add(row.getOrDefault(column, ""));
                            }
                            writer.write(line(values, concordance, xhtml));
                        }
                        writer.write(xhtml ? "</table></body></html>\r\n" : "");
                    }
                }
            }
        };
        job.start();
        return job;
    }

    /**
     * Writes the pages of a printed image as one multi-page TIFF (72 dots per inch), or its first
     * page as a PNG thumbnail (a quarter of that size).
     */
    private static void writeImages(Path pdf, Path target, boolean tiff) throws IOException {
        try (org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.Loader.loadPDF(pdf.toFile())) {
            org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer(document);
            if (!tiff) {
                javax.imageio.ImageIO.write(renderer.renderImage(0, 0.25f), "png", target.toFile());
                return;
            }
            javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
            Files.deleteIfExists(target);
            try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(target.toFile())) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                for (int page = 0; page < document.getNumberOfPages(); page++) {
                    writer.writeToSequence(new javax.imageio.IIOImage(renderer.renderImage(page), null, null), null);
                }
                writer.endWriteSequence();
            } finally {
                writer.dispose();
            }
        }
    }

    /**
     * An EDRM XML load file: a Document per row (DocID), its columns as Tags, its product files as
     * Files (of type Native, Text, Image, or the product column); zipped with the product files into loadfile.zip if asked.
     */
    private void writeEdrmXml(Path loadFile, List<Map<String, String>> rows, boolean zip) throws IOException {
        List<String> productColumns = List.of("NATIVE", "TEXT", "PDF", "TIFF", "THUMBNAIL", "XHTML_REPORT");
        Map<String, String> fileTypes = Map.of("NATIVE", "Native", "TEXT", "Text", "PDF", "Image", "TIFF", "Image");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Root DataInterchangeType=\"Update\"><Batch><Documents>\r\n");
        for (Map<String, String> row : rows) {
            xml.append("<Document DocID=\"").append(escape(row.get("DOCID"))).append("\"><Tags>");
            row.forEach((key, value) -> xml.append("<Tag TagName=\"").append(escape(key)).append("\" TagValue=\"").append(escape(value)).append("\"/>"));
            xml.append("</Tags><Files>");
            for (String column : productColumns) {
                if (row.containsKey(column)) {
                    Path file = Paths.get(row.get(column));
                    xml.append("<File FileType=\"").append(fileTypes.getOrDefault(column, column)).append("\"><ExternalFile FilePath=\"")
                            .append(escape(file.getParent() == null ? "" : file.getParent().toString())).append("\" FileName=\"")
                            .append(escape(file.getFileName().toString())).append("\"/></File>");
                }
            }
            xml.append("</Files></Document>\r\n");
        }
        xml.append("</Documents></Batch></Root>\r\n");
        Files.write(loadFile, xml.toString().getBytes(StandardCharsets.UTF_8));
        if (zip) {
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(exportFolder.resolve("loadfile.zip")))) {
                List<String> entries = new ArrayList<>(List.of(exportFolder.relativize(loadFile).toString()));
                for (Map<String, String> row : rows) {
                    productColumns.stream().filter(row::containsKey).map(row::get).forEach(entries::add);
                }
                for (String entry : entries) {
                    out.putNextEntry(new java.util.zip.ZipEntry(entry.replace('\\', '/')));
                    Files.copy(exportFolder.resolve(entry), out);
                    out.closeEntry();
                }
            }
        }
    }

    /** A page of the item's name, GUID, kind, MD5 digest, properties and text. */
    private static String xhtmlReport(Item item) {
        StringBuilder rows = new StringBuilder();
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("Name", item.getName());
        fields.put("GUID", item.getGuid());
        fields.put("Kind", item.getKind().getName());
        fields.put("MD5 Digest", item.getDigests().getMd5());
        fields.putAll(item.getProperties());
        fields.forEach((key, value) -> rows.append("<tr><th>").append(escape(key)).append("</th><td>")
                .append(escape(String.valueOf(value))).append("</td></tr>\r\n"));
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + escape(item.getName()) + "</title></head><body>\r\n<table>\r\n"
                + rows + "</table>\r\n<pre>" + escape(item.getTextObject().toString()) + "</pre></body></html>\r\n";
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The file name of a product: by "guid", "md5" or item name ("item_name..."), else by document id. */
    private static String fileName(Item item, String documentId, Object naming) {
        if ("guid".equals(naming)) {
            return item.getGuid().substring(0, 3) + "/" + item.getGuid();
        } else if ("md5".equals(naming) && item.getDigests().getMd5() != null) {
            return item.getDigests().getMd5();
        } else if (naming != null && naming.toString().startsWith("item_name")) {
            return item.getName();
        }
        return documentId;
    }

    private static String line(List<String> values, boolean concordance, boolean xhtml) {
        StringBuilder line = new StringBuilder();
        if (xhtml) {
            line.append("<tr>");
            for (String value : values) {
                line.append("<td>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            return line.append("</tr>\r\n").toString();
        }
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(concordance ? '\u0014' : ',');
            }
            if (concordance) {
                line.append('\u00fe').append(values.get(i)).append('\u00fe');
            } else {
                line.append('"').append(values.get(i).replace("\"", "\"\"")).append('"');
            }
        }
        return line.append("\r\n").toString();
    }
}
