// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface MetadataItem {
    String evaluate(Item item);
    Object evaluateUnformatted(Item item);
    String getLocalisedName();
    String getName();
}
