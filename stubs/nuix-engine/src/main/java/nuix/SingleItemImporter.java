// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.io.IOException;

public interface SingleItemImporter {
    void importItem(Item item, File file) throws IOException;
}
