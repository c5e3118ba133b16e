// Stand-in for the document engine API (a host program not available here).
package nuix;

import nuix.profile.MetadataProfileStore;
import nuix.profile.ProductionProfileStore;

public interface UserDataStore {
    MetadataProfileStore getMetadataProfileStore();
    ProductionProfileStore getProductionProfileStore();
}
