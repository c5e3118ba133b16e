// Stand-in for the document engine API (a host program not available here): what a case keeps on disk.
package nuix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain data of a case, written as JSON to the case folder. Values that carry a type (properties,
 * custom metadata) are kept as {@link TypedValue}.
 */
public class CaseData {
    public String guid;
    public String name;
    public String description;
    public String investigator;
    public long created;
    public String investigationTimeZone;
    public List<ItemData> items = new ArrayList<>();
    public Set<String> tags = new LinkedHashSet<>();
    public Map<String, TypedValue> customMetadata = new LinkedHashMap<>();
    public Map<String, String> notes = new LinkedHashMap<>();
    public List<BatchLoadData> batchLoads = new ArrayList<>();
    public List<ItemSetData> itemSets = new ArrayList<>();
    public List<ProductionSetData> productionSets = new ArrayList<>();
    public List<HistoryData> history = new ArrayList<>();
    public List<String> childCases = new ArrayList<>();
    public List<ClusterRunData> clusterRuns = new ArrayList<>();
    public List<EvidenceRepositoryData> evidenceRepositories = new ArrayList<>();

    public static class ItemData {
        public String guid;
        public String parentGuid;
        public String name;
        public String mimeType;
        public String text;
        public String sourcePath;
        public String md5;
        public Long fileSize;
        public long auditedSize;
        public boolean physicalFile;
        public String custodian;
        public String exclusion;
        public String comment;
        public String batchId;
        public String evidenceName;
        public Long date;
        /** Set once the item has been OCRed. */
        public boolean ocred;
        /** The stored printed image (a PDF in the case's Stores folder), if one was generated. */
        public String printedImage;
        public Set<String> tags = new LinkedHashSet<>();
        public Map<String, TypedValue> properties = new LinkedHashMap<>();
        public Map<String, TypedValue> customMetadata = new LinkedHashMap<>();
        public Map<String, TypedValue> evidenceMetadata = new LinkedHashMap<>();
        public Map<String, List<String>> entities = new LinkedHashMap<>();
    }

    public static class BatchLoadData {
        public String batchId;
        public long loaded;
        public List<String> itemGuids = new ArrayList<>();
        public Map<String, TypedValue> dataSettings = new LinkedHashMap<>();
        public Map<String, TypedValue> parallelSettings = new LinkedHashMap<>();
        public Map<String, TypedValue> additionalSettings = new LinkedHashMap<>();
    }

    public static class ItemSetData {
        public String guid;
        public String name;
        public String description;
        public Map<String, TypedValue> settings = new LinkedHashMap<>();
        public List<BatchData> batches = new ArrayList<>();
    }

    public static class BatchData {
        public String name;
        public long created;
        public List<String> originals = new ArrayList<>();
        public List<String> duplicates = new ArrayList<>();
    }

    public static class ProductionSetData {
        public String guid;
        public String name;
        public String description;
        public long created;
        public boolean frozen;
        public String productionProfile;
        public String settingsSource;
        public Map<String, TypedValue> numberingOptions = new LinkedHashMap<>();
        public Map<String, TypedValue> stampingOptions = new LinkedHashMap<>();
        public List<String> itemGuids = new ArrayList<>();
        public List<String> documentNumbers = new ArrayList<>();
    }

    /** A cluster run: its settings and, per cluster, the GUIDs of its items. */
    public static class ClusterRunData {
        public String name;
        public Map<String, TypedValue> settings = new LinkedHashMap<>();
        public List<List<String>> clusters = new ArrayList<>();
    }

    /** A folder whose entries are loaded as evidence, with the entries already loaded. */
    public static class EvidenceRepositoryData {
        public String location;
        public Map<String, TypedValue> parameters = new LinkedHashMap<>();
        public List<String> loadedEntries = new ArrayList<>();
    }

    public static class HistoryData {
        public String type;
        public long start;
        public long end;
        public String user;
        public Map<String, TypedValue> details = new LinkedHashMap<>();
        public List<String> affectedGuids = new ArrayList<>();
    }
}
