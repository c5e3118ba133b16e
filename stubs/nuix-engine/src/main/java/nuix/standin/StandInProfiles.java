// Stand-in for the document engine API (a host program not available here): imaging and OCR profiles.
package nuix.standin;

import java.io.File;
import java.util.Set;

import nuix.profile.ImagingProfile;
import nuix.profile.ImagingProfileBuilder;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfile;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProductionProfileStore;
import nuix.profile.Profile;

/**
 * The user's imaging and OCR profiles: one of each, "Default" (printed images and OCR as the
 * stand-in makes them, no OCR output directory), and no production profiles. A profile loaded from a file is named after the
 * file, without its extension; its content is not read.
 */
final class StandInProfiles {
    static final String DEFAULT = "Default";

    private StandInProfiles() {
    }

    static ImagingProfile imaging(String name) {
        return () -> name;
    }

    static OcrProfile ocr(String name, String outputDirectory) {
        return new OcrProfile() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getOutputDirectory() {
                return outputDirectory;
            }

            @Override
            public boolean isUseOutputDirectory() {
                return outputDirectory != null;
            }
        };
    }

    static String baseName(String path) {
        String name = new File(path).getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Production profiles: none. */
    static ProductionProfileStore productionStore() {
        return new ProductionProfileStore() {
            @Override
            public Profile getProfile(String name) {
                return null;
            }

            @Override
            public Set<String> getProfileNames() {
                return Set.of();
            }
        };
    }

    static ImagingProfileStore imagingStore() {
        return new ImagingProfileStore() {
            @Override
            public Profile getProfile(String name) {
                return DEFAULT.equals(name) ? imaging(DEFAULT) : null;
            }

            @Override
            public Set<String> getProfileNames() {
                return Set.of(DEFAULT);
            }
        };
    }

    static OcrProfileStore ocrStore() {
        return new OcrProfileStore() {
            @Override
            public Profile getProfile(String name) {
                return DEFAULT.equals(name) ? ocr(DEFAULT, null) : null;
            }

            @Override
            public Set<String> getProfileNames() {
                return Set.of(DEFAULT);
            }
        };
    }

    static ImagingProfileBuilder imagingBuilder() {
        return new ImagingProfileBuilder() {
            private String name = "";

            @Override
            public ImagingProfile build() {
                return imaging(name);
            }

            @Override
            public ImagingProfileBuilder copy(ImagingProfile profile) {
                name = profile.getName();
                return this;
            }

            @Override
            public ImagingProfileBuilder withName(String name) {
                this.name = name;
                return this;
            }

            @Override
            public ImagingProfile load(String path) {
                return imaging(baseName(path));
            }
        };
    }

    static OcrProfileBuilder ocrBuilder() {
        return new OcrProfileBuilder() {
            private String name = "";
            private String outputDirectory;

            @Override
            public OcrProfile build() {
                return ocr(name, outputDirectory);
            }

            @Override
            public OcrProfileBuilder copy(OcrProfile profile) {
                name = profile.getName();
                outputDirectory = profile.getOutputDirectory();
                return this;
            }

            @Override
            public OcrProfileBuilder withName(String name) {
                this.name = name;
                return this;
            }

            @Override
            public OcrProfileBuilder withOutputDirectory(String directory) {
                this.outputDirectory = directory;
                return this;
            }

            @Override
            public OcrProfile load(String path) {
                return ocr(baseName(path), null);
            }
        };
    }
}
