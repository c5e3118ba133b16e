// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface BinaryData {
    void copyTo(Path path) throws IOException;
    InputStream getInputStream() throws IOException;
}
