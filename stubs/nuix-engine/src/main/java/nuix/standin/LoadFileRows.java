// Stand-in for the document engine API (a host program not available here): reads the rows of a load file.
package nuix.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rows of a load file given as option "concordanceFile" (first line the column names, values
 * between þ and separated by DC4), "csvFile" (comma separated, quoted with ") or "edrmXmlFile" (a
 * Document per row: its DocID, its Tags as columns and its Files' paths as columns named by their
 * FileType). Columns NATIVE and TEXT name a row's files, relative to the load file's folder.
 */
final class LoadFileRows {
    private LoadFileRows() {
    }

    static File file(Map<String, Object> options) throws IOException {
        for (String key : List.of("concordanceFile", "csvFile", "edrmXmlFile")) {
            if (options.get(key) != null) {
                return new File(options.get(key).toString());
            }
        }
        throw new IOException("The stand-in reads Concordance, CSV and EDRM XML load files only: " + options.keySet());
    }

    static List<Map<String, String>> read(Map<String, Object> options) throws IOException {
        File file = file(options);
        if (options.get("edrmXmlFile") != null) {
            return edrmXml(file);
        }
        boolean concordance = options.get("concordanceFile") != null;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        List<Map<String, String>> rows = new ArrayList<>();
        if (lines.isEmpty()) {
            return rows;
        }
        List<String> columns = split(lines.get(0).replace("\uFEFF", ""), concordance);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            List<String> values = split(line, concordance);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                row.put(columns.get(i), i < values.size() ? values.get(i) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String> split(String line, boolean concordance) {
        List<String> values = new ArrayList<>();
        if (concordance) {
            for (String value : line.split("\u0014", -1)) {
                values.add(value.replaceAll("^\u00fe|\u00fe$", ""));
            }
            return values;
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                value.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values;
    }

    private static List<Map<String, String>> edrmXml(File file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            NodeList documents = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Document");
            for (int i = 0; i < documents.getLength(); i++) {
                Element document = (Element) documents.item(i);
                Map<String, String> row = new LinkedHashMap<>();
                row.put("DOCID", document.getAttribute("DocID"));
                NodeList tags = document.getElementsByTagName("Tag");
                for (int t = 0; t < tags.getLength(); t++) {
                    Element tag = (Element) tags.item(t);
                    row.put(tag.getAttribute("TagName"), tag.getAttribute("TagValue"));
                }
                NodeList files = document.getElementsByTagName("File");
                for (int f = 0; f < files.getLength(); f++) {
                    Element fileElement = (Element) files.item(f);
                    Element external = (Element) fileElement.getElementsByTagName("ExternalFile").item(0);
                    if (external != null) {
                        String folder = external.getAttribute("FilePath");
                        row.put(fileElement.getAttribute("FileType").toUpperCase(),
                                folder.isEmpty() ? external.getAttribute("FileName") : folder + "/" + external.getAttribute("FileName"));
                    }
                }
                rows.add(row);
            }
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("Cannot read EDRM XML load file " + file + ": " + e.getMessage(), e);
        }
        return rows;
    }
}
