// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface ProductionSet {
    void addItems(List<Item> items, Map<String, Object> options) throws IOException;
    void delete();
    void freeze() throws IOException;
    DocumentNumber getFirstDocumentNumber();
    String getGuid();
    List<Item> getItems();
    String getName();
    DocumentNumber getNextDocumentNumber();
    Map<String, Object> getNumberingOptions();
    void setNumberingOptions(Map<String, Object> options);
    List<ProductionSetItem> getProductionSetItems();
    boolean isFrozen();
    void setImagingProfileObject(ImagingProfile profile);
    void setProductionProfile(String profileName);
    void setProductionSettingsSource(String source);
    void setStampingOptions(Map<String, Object> options);
}
