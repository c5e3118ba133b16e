// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.nio.file.Path;

public interface Binary {
    BinaryData getBinaryData();
    Path getStoredPath();
    boolean isStored();
}
