// Stand-in for the document engine API (a host program not available here): builds processing profiles.
package nuix.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;

/**
 * Collects a profile's name and settings and builds an in-memory processing profile of them.
 * Decryption key stores and password lists are taken but not used, as on the processor.
 */
class StandInProcessingProfileBuilder implements ProcessingProfileBuilder {
    private String name = "";
    private final Map<String, Object> processingSettings = new HashMap<>();
    private final Map<String, Object> parallelProcessingSettings = new HashMap<>();
    private final Map<String, Object> passwordDiscoverySettings = new HashMap<>();
    private final Map<String, Map<String, Object>> mimeTypeSettings = new HashMap<>();

    @Override
    public ProcessingProfile build() {
        String builtName = name;
        Map<String, Object> processing = new HashMap<>(processingSettings);
        Map<String, Object> parallel = new HashMap<>(parallelProcessingSettings);
        Map<String, Object> passwordDiscovery = new HashMap<>(passwordDiscoverySettings);
        Map<String, Map<String, Object>> mimeTypes = new HashMap<>(mimeTypeSettings);
        return new ProcessingProfile() {
            @Override
            public String getName() {
                return builtName;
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
                return parallel;
            }

            @Override
            public Map<String, Object> getPasswordDiscoverySettings() {
                return passwordDiscovery;
            }

            @Override
            public Map<String, Object> getProcessingSettings() {
                return processing;
            }

            @Override
            public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
                return mimeTypes.get(mimeType);
            }
        };
    }

    @Override
    public ProcessingProfileBuilder copy(ProcessingProfile profile) {
        name = profile.getName();
        processingSettings.putAll(profile.getProcessingSettings());
        parallelProcessingSettings.putAll(profile.getParallelProcessingSettings());
        passwordDiscoverySettings.putAll(profile.getPasswordDiscoverySettings());
        return this;
    }

    @Override
    public ProcessingProfileBuilder withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ProcessingProfile load(String path) {
        // named after the file; its settings are not read
        name = StandInProfiles.baseName(path);
        // Unlike the engine's builder, which reads the profile's settings from the file, this one
        // builds from whatever settings were set on it before the call.
        return build();
    }

    @Override
    public ProcessingProfileBuilder addKeyStore(File keyStore, Map<String, Object> parameters) {
        // taken, as on the processor
        return this;
    }

    @Override
    public ProcessingProfileBuilder addPasswordList(String name, List<String> passwords) {
        return this;
    }

    @Override
    public ProcessingProfileBuilder withMimeTypeProcessingSettings(String mimeType, Map<String, Object> settings) {
        if (settings != null) {
            mimeTypeSettings.put(mimeType, new HashMap<>(settings));
        }
        return this;
    }

    @Override
    public ProcessingProfileBuilder withParallelProcessingSettings(Map<String, Object> settings) {
        parallelProcessingSettings.putAll(settings);
        return this;
    }

    @Override
    public ProcessingProfileBuilder withPasswordDiscoverySettings(Map<String, Object> settings) {
        passwordDiscoverySettings.putAll(settings);
        return this;
    }

    @Override
    public ProcessingProfileBuilder withProcessingSettings(Map<String, Object> settings) {
        processingSettings.putAll(settings);
        return this;
    }
}
