// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;
import java.util.Map;

import nuix.profile.OcrProfile;

public interface OcrProcessor extends ParallelProcessingConfigurable {
    ExportProcessingJob processAsync(List<Item> items, Map<Object, Object> options);
    ExportProcessingJob processAsync(List<Item> items, OcrProfile profile);
    void whenItemEventOccurs(ItemEventCallback callback);
}
