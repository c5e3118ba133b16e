// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.List;

public interface MutablePrintedImage {
    void generate() throws IOException;
    PrintedImageInfo getInfo();
    int getPageCount();
    List<? extends PrintedPage> getPages();
}
