// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ItemEventCallback {
    void itemProcessed(ItemEventInfo info);
}
