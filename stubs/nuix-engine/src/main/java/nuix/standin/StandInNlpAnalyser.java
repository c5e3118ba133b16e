// Stand-in for the document engine API (a host program not available here): natural language analysis of items.
package nuix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.NlpAnalyser;
import nuix.NlpJob;

/**
 * Analyses items on a thread of its own, without a language service: the entities it finds in an
 * item's text are its email addresses (type "email") and web addresses (type "url"), added to the
 * item. The job's status counts the items uploaded, enriched and downloaded; its state is
 * "RUNNING", then "COMPLETED" (or "CANCELLED").
 */
class StandInNlpAnalyser implements NlpAnalyser {
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

    @Override
    public NlpJob createJob(Set<Item> items, Map<String, Object> settings) {
        List<Item> toAnalyse = new ArrayList<>(items);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("state", "RUNNING");
        Thread thread = new Thread(() -> {
            long done = 0;
            for (Item item : toAnalyse) {
                synchronized (status) {
                    if ("CANCELLED".equals(status.get("state"))) {
                        return;
                    }
                }
                StandInItem standInItem = (StandInItem) item;
                String text = standInItem.data.text == null ? "" : standInItem.data.text;
                synchronized (standInItem.owner()) {
                    for (Matcher matcher = EMAIL.matcher(text); matcher.find(); ) {
                        add(standInItem, "email", matcher.group());
                    }
                    for (Matcher matcher = URL.matcher(text); matcher.find(); ) {
                        add(standInItem, "url", matcher.group());
                    }
                }
                standInItem.owner().saveQuietly();
                done++;
                synchronized (status) {
                    status.put("uploadCount", done);
                    status.put("enrichedCount", done);
                    status.put("downloadCount", done);
                }
            }
            synchronized (status) {
                status.put("state", "COMPLETED");
            }
        }, "Stand-in NLP job");
        thread.setDaemon(true);
        thread.start();
        return new NlpJob() {
            @Override
            public void cancel() {
                synchronized (status) {
                    status.put("state", "CANCELLED");
                }
            }

            @Override
            public Map<String, Object> getStatus() {
                synchronized (status) {
                    return new LinkedHashMap<>(status);
                }
            }
        };
    }

    private static void add(StandInItem item, String type, String value) {
        List<String> values = item.data.entities.computeIfAbsent(type, k -> new ArrayList<>());
        if (!values.contains(value)) {
            values.add(value);
        }
    }
}
