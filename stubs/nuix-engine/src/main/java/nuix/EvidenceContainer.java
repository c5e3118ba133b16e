// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface EvidenceContainer {
    void addFile(File file) throws FileNotFoundException;
    void addFile(Path path) throws FileNotFoundException;
    void addFile(String path) throws FileNotFoundException;
    void addLoadFile(Map<String, Object> options);
    void addLocation(Object location);
    String getName();
    void save() throws IOException;
    void setCustomMetadata(Map<String, String> metadata);
    void setEncoding(String encoding);
    void setEncoding(String encoding, String zipEncoding);
    void setInitialCustodian(String custodian);
    void setLocale(String locale);
    void setMetadataImportProfileName(String profileName);
    void setTimeZone(String timeZoneId);
}
