// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.util.Set;

public interface ProcessingProfileStore {
    Profile getProfile(String name);
    Set<String> getProfileNames();
}
