// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ItemType {
    ItemKind getKind();
    String getLocalisedName();
    String getName();
    String getPreferredExtension();
}
