// Stand-in for the document engine API (a host program not available here): writes a logical image of items.
package nuix.standin;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import nuix.Item;
import nuix.LogicalImageExporter;

/**
 * A logical image is the folder &lt;export folder&gt;/&lt;name&gt;: the native of each item added
 * under "items", at the path of its names in the case, and on close a listing, listing.csv, of
 * each item's GUID, path in the case, MD5 digest and file in the image.
 */
class StandInLogicalImageExporter implements LogicalImageExporter {
    private final Path image;
    private final List<String> listing = new ArrayList<>();

    StandInLogicalImageExporter(String exportFolder, String name) {
        this.image = Paths.get(exportFolder).resolve(name);
    }

    @Override
    public synchronized void addItem(Item item) throws IOException {
        StandInItem standInItem = (StandInItem) item;
        String file = "";
        if (standInItem.data.sourcePath != null && Files.isRegularFile(Paths.get(standInItem.data.sourcePath))) {
            Path target = image.resolve("items");
            for (String name : item.getPathNames()) {
                target = target.resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            }
            Files.createDirectories(target.getParent());
            Files.copy(Paths.get(standInItem.data.sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
            file = image.relativize(target).toString();
        }
        listing.add(String.join(",", quoted(item.getGuid()), quoted(String.join("/", item.getPathNames())),
                quoted(standInItem.data.md5 == null ? "" : standInItem.data.md5), quoted(file)));
    }

    private static String quoted(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @Override
    public synchronized void close() throws IOException {
        Files.createDirectories(image);
        try (Writer writer = Files.newBufferedWriter(image.resolve("listing.csv"), StandardCharsets.UTF_8)) {
            writer.write("\"GUID\",\"Path\",\"MD5\",\"File\"\r\n");
            for (String line : listing) {
                writer.write(line + "\r\n");
            }
        }
    }
}
