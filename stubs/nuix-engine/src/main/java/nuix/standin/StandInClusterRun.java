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
 * cluster whose first item (its pivot) it resembles at least as much as the run's
 * "resemblanceThreshold" (0.85 if not set), else it starts a cluster of its own.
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

    @Override
    public List<Cluster> getClusters() {
        List<Cluster> clusters = new ArrayList<>();
        for (int i = 0; i < data.clusters.size(); i++) {
            int id = i + 1;
            List<ClusterItem> clusterItems = new ArrayList<>();
            for (String guid : data.clusters.get(i)) {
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
            for (int i = 0; i < run.clusters.size(); i++) {
                int position = run.clusters.get(i).indexOf(item.getGuid());
                if (position >= 0) {
                    result.put(clusterRun.key(i + 1), value.of(run.clusters.get(i), position));
                }
            }
        }
    }

    interface PositionValue<T> {
        T of(List<String> cluster, int position);
    }
}
