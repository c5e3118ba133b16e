// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.util.List;

import nuix.MetadataProfile;

public interface MetadataProfileStore {
    MetadataProfile getMetadataProfile(String name);
    List<MetadataProfile> getMetadataProfiles();
}
