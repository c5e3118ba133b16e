// Stand-in for the document engine API (a host program not available here): metadata profiles.
package nuix.standin;

import java.util.List;
import java.util.function.Function;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.profile.MetadataProfileStore;

/**
 * The metadata profiles of a user or a case. The user's store holds one profile, "Default", of
 * item fields the stand-in keeps; a case holds no profiles of its own.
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
