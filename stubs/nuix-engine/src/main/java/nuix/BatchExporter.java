// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface BatchExporter extends ParallelProcessingConfigurable {
    void addLoadFile(String type, Map<String, Object> options);
    void addProduct(String type, Map<String, Object> options);
    ExportProcessingJob exportItemsAsync(List<Item> items);
    ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items);
    void setImagingProfileObject(ImagingProfile profile);
    void setNumberingOptions(Map<String, Object> options);
    void setProductionProfile(String profileName);
    void setTraversalOptions(Map<String, Object> options);
    void whenItemEventOccurs(ItemEventCallback callback);
}
