// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.awt.image.BufferedImage;
import java.util.Map;

public interface PrintedPage {
    double getPageHeight();
    double getPageWidth();
    BufferedImage getPageImage(Map<String, Object> options);
}
