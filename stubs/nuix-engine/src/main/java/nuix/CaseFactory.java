// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface CaseFactory {
    Case create(File directory, Map<String, Object> options) throws IOException;
    Case open(File directory) throws IOException;
    Case open(File directory, Map<String, Object> options) throws IOException;
    Case open(String directory) throws IOException;
}
