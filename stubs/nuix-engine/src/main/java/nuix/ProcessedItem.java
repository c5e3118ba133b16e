// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

public interface ProcessedItem {
    String getMimeType();
    List<String> getPath();
    boolean isCorrupted();
    boolean isDeleted();
    boolean isEncrypted();
}
