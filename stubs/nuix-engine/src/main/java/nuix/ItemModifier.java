// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.nio.charset.Charset;

public interface ItemModifier {
    void addEntity(String type, String value);
    void removeEntitiesOfType(String type);
    void replaceText(String text);
    void replaceTextFromFile(File file, Charset charset);
}
