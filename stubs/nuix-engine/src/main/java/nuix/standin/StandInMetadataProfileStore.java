// Stand-in for the document engine API (a host program not available here): metadata profiles.
package nuix.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.profile.MetadataProfileStore;

/**
 * The metadata profiles of a user or a case. The user's store holds one profile, "Default", of
 * item fields the stand-in keeps; a case holds the profiles written to its folder
 * {@code Stores/User Data/Metadata Profiles} (and its subfolders), each a {@code .profile} file
 * named after the profile, in the form the project writes them: a {@code metadata-profile} whose
 * {@code metadata-list} holds {@code metadata} elements of type {@code SPECIAL} (a field of the
 * profile "Default"; others have no value), {@code CUSTOM} (custom metadata) or
 * {@code PROPERTY} (an item property).
 */
class StandInMetadataProfileStore implements MetadataProfileStore {
    static final MetadataProfile DEFAULT = profile("Default",
            field("GUID", Item::getGuid),
            field("Name", Item::getName),
            field("Kind", item -> item.getKind().getName()),
            field("Mime Type", item -> item.getType().getName()),
            field("MD5 Digest", item -> item.getDigests().getMd5()),
            field("Item Date", Item::getDate));

    private final List<MetadataProfile> profiles;

    StandInMetadataProfileStore(List<MetadataProfile> profiles) {
        this.profiles = profiles;
    }

    /** The profiles of the {@code .profile} files under the folder, read as they are now. */
    static StandInMetadataProfileStore inFolder(File folder) {
        if (!folder.isDirectory()) {
            return new StandInMetadataProfileStore(List.of());
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return new StandInMetadataProfileStore(files.filter(file -> file.toString().endsWith(".profile"))
                    .map(StandInMetadataProfileStore::read).collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MetadataProfile read(Path file) {
        String fileName = file.getFileName().toString();
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("metadata");
            List<MetadataItem> fields = new ArrayList<>();
            for (int i = 0; i < elements.getLength(); i++) {
                String type = ((Element) elements.item(i)).getAttribute("type");
                String name = ((Element) elements.item(i)).getAttribute("name");
                if (type.equals("CUSTOM")) {
                    fields.add(field(name, item -> item.getCustomMetadata().get(name)));
                } else if (type.equals("PROPERTY")) {
                    fields.add(field(name, item -> item.getProperties().get(name)));
                } else {
                    MetadataItem special = DEFAULT.getMetadata().stream().filter(known -> known.getName().equals(name)).findFirst().orElse(null);
                    fields.add(field(name, item -> special == null ? null : special.evaluateUnformatted(item)));
                }
            }
            return profile(fileName.substring(0, fileName.length() - ".profile".length()), fields.toArray(new MetadataItem[0]));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read metadata profile " + file, e);
        }
    }

    @Override
    public MetadataProfile getMetadataProfile(String name) {
        return profiles.stream().filter(profile -> profile.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<MetadataProfile> getMetadataProfiles() {
        return profiles;
    }

    private static MetadataProfile profile(String name, MetadataItem... fields) {
        return new MetadataProfile() {
            @Override
            public List<MetadataItem> getMetadata() {
                return List.of(fields);
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    private static MetadataItem field(String name, Function<Item, Object> value) {
        return new MetadataItem() {
            @Override
            public String evaluate(Item item) {
                Object result = value.apply(item);
                return result == null ? null : result.toString();
            }

            @Override
            public Object evaluateUnformatted(Item item) {
                return value.apply(item);
            }

            @Override
            public String getLocalisedName() {
                return name;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
