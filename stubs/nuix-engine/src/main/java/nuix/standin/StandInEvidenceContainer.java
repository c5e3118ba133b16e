// Stand-in for the document engine API (a host program not available here): an evidence container of a processor.
package nuix.standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.EvidenceContainer;

/** The files and folders to load as one piece of evidence, with its custodian and encoding. */
public class StandInEvidenceContainer implements EvidenceContainer {
    final String name;
    final List<File> files = new ArrayList<>();
    /** The options of each load file added (see {@link LoadFileRows}). */
    final List<Map<String, Object>> loadFiles = new ArrayList<>();
    final Map<String, String> customMetadata = new LinkedHashMap<>();
    String custodian;
    String encoding;
    String timeZone;
    String locale;
    boolean saved;
    boolean loaded;

    StandInEvidenceContainer(String name) {
        this.name = name;
    }

    @Override
    public void addFile(File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        files.add(file);
    }

    @Override
    public void addFile(Path path) throws FileNotFoundException {
        addFile(path.toFile());
    }

    @Override
    public void addFile(String path) throws FileNotFoundException {
        addFile(new File(path));
    }

    @Override
    public void addLoadFile(Map<String, Object> options) {
        loadFiles.add(new LinkedHashMap<>(options));
    }

    @Override
    public void addLocation(Object location) {
        // The Nuix API accepts network locations as evidence; this stub always throws instead.
        throw StandInItem.notStoodIn("Network evidence locations");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void save() throws IOException {
        if (files.isEmpty() && loadFiles.isEmpty()) {
            throw new IOException("Evidence container " + name + " has no files");
        }
        saved = true;
    }

    @Override
    public void setCustomMetadata(Map<String, String> metadata) {
        customMetadata.clear();
        customMetadata.putAll(metadata);
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setEncoding(String encoding, String zipEncoding) {
        // zipEncoding is ignored in this stub, unlike the Nuix API, which uses it for the names of
        // entries inside zip files.
        this.encoding = encoding;
    }

    @Override
    public void setInitialCustodian(String custodian) {
        this.custodian = custodian;
    }

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public void setMetadataImportProfileName(String profileName) {
        // the stand-in imports no metadata from load files, so the profile is not used
    }

    @Override
    public void setTimeZone(String timeZoneId) {
        this.timeZone = timeZoneId;
    }
}
