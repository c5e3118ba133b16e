// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;

public interface LogicalImageExporter {
    void addItem(Item item) throws IOException;
    void close() throws IOException;
}
