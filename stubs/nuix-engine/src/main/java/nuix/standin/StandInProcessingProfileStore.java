// Stand-in for the document engine API (a host program not available here): processing profiles.
package nuix.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.Profile;

/**
 * The user's processing profiles: one, "Default", that processes with one local worker and the
 * processor's default settings. Each call hands out new settings maps, which callers may change.
 */
class StandInProcessingProfileStore implements ProcessingProfileStore {
    private static final ProcessingProfile DEFAULT = new ProcessingProfile() {
        @Override
        public String getName() {
            return "Default";
        }

        @Override
        public Object getDisabledMimeTypes() {
            return new ArrayList<String>();
        }

        @Override
        public String getKeysLocation() {
            return null;
        }

        @Override
        public Map<String, Object> getParallelProcessingSettings() {
            return new HashMap<>(Map.of("workerCount", 1));
        }

        @Override
        public Map<String, Object> getPasswordDiscoverySettings() {
            return new HashMap<>();
        }

        @Override
        public Map<String, Object> getProcessingSettings() {
            return new HashMap<>();
        }

        @Override
        public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
            return new HashMap<>();
        }
    };

    @Override
    public Profile getProfile(String name) {
        return DEFAULT.getName().equals(name) ? DEFAULT : null;
    }

    @Override
    public Set<String> getProfileNames() {
        return Set.of(DEFAULT.getName());
    }
}
