// Stand-in for the document engine API (a host program not available here): a cluster run of a case.
package nuix.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nuix.Cluster;
import nuix.ClusterItem;
import nuix.ClusterRun;
import nuix.Item;

/**
 * The items of a cluster run grouped into clusters of near duplicates: an item joins the first
 * group whose first item (its pivot) it resembles at least as much as the run's
 * "resemblanceThreshold" (0.85 if not set), else it starts a group of its own. Groups of two or
 * more items are the run's clusters (numbered from 1); an item alone in its group is unclustered.
 * The endpoint of a cluster is its item with the most words; the others are "non-endpoint".
 */
class StandInClusterRun implements ClusterRun {
    static final float DEFAULT_THRESHOLD = 0.85f;
    private final StandInCase owner;
    final CaseData.ClusterRunData data;

    StandInClusterRun(StandInCase owner, CaseData.ClusterRunData data) {
        this.owner = owner;
        this.data = data;
    }

    /** Adds the items not in the run yet to its clusters. */
    void add(Collection<Item> items) {
        Object threshold = TypedValue.fromTyped(data.settings).get("resemblanceThreshold");
        float minimum = threshold instanceof Number ? ((Number) threshold).floatValue() : DEFAULT_THRESHOLD;
        for (Item item : items) {
            if (data.clusters.stream().anyMatch(cluster -> cluster.contains(item.getGuid()))) {
                continue;
            }
            List<String> joined = null;
            for (List<String> cluster : data.clusters) {
                Item pivot = owner.item(cluster.get(0));
                if (pivot != null && pivot.resemblanceTo(item) >= minimum) {
                    joined = cluster;
                    break;
                }
            }
            if (joined == null) {
                joined = new ArrayList<>();
                data.clusters.add(joined);
            }
            joined.add(item.getGuid());
        }
    }

    /** The key of a cluster in the item's cluster maps: run name, '-', cluster id. */
    String key(int clusterId) {
        return data.name + "-" + clusterId;
    }

    @Override
    public String getName() {
        return data.name;
    }

    /** The groups of two or more items. */
    static List<List<String>> clusters(CaseData.ClusterRunData run) {
        List<List<String>> clusters = new ArrayList<>();
        for (List<String> group : run.clusters) {
            if (group.size() > 1) {
                clusters.add(group);
            }
        }
        return clusters;
    }

    static String endpointStatus(StandInCase owner, List<String> cluster, int position) {
        int longest = 0;
        int most = wordCount(owner, cluster.get(0));
        for (int i = 1; i < cluster.size(); i++) {
            int words = wordCount(owner, cluster.get(i));
            if (words > most) {
                longest = i;
                most = words;
            }
        }
        return position == longest ? "endpoint" : "non-endpoint";
    }

    private static int wordCount(StandInCase owner, String guid) {
        StandInItem item = owner.item(guid);
        return item == null || item.data.text == null ? 0 : QueryMatcher.words(item.data.text).size();
    }

    @Override
    public List<Cluster> getClusters() {
        List<Cluster> clusters = new ArrayList<>();
        List<List<String>> groups = clusters(data);
        for (int i = 0; i < groups.size(); i++) {
            int id = i + 1;
            List<ClusterItem> clusterItems = new ArrayList<>();
            for (String guid : groups.get(i)) {
                Item item = owner.item(guid);
                if (item != null) {
                    clusterItems.add(() -> item);
                }
            }
            clusters.add(new Cluster() {
                @Override
                public int getId() {
                    return id;
                }

                @Override
                public List<ClusterItem> getItems() {
                    return clusterItems;
                }
            });
        }
        return clusters;
    }

    /**
     * Puts, for each cluster of the case's runs holding the item, the value that the function
     * gives for the item's position in it (0 for the pivot) under the cluster's key.
     */
    static <T> void collect(StandInItem item, Map<String, T> result, PositionValue<T> value) {
        for (CaseData.ClusterRunData run : item.owner().data.clusterRuns) {
            StandInClusterRun clusterRun = new StandInClusterRun(item.owner(), run);
            List<List<String>> clusters = clusters(run);
            for (int i = 0; i < clusters.size(); i++) {
                int position = clusters.get(i).indexOf(item.getGuid());
                if (position >= 0) {
                    result.put(clusterRun.key(i + 1), value.of(clusters.get(i), position));
                }
            }
        }
    }

    interface PositionValue<T> {
        T of(List<String> cluster, int position);
    }
}
