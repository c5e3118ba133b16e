// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Set;

public interface ItemKind {
    String getName();
    String getLocalisedName();
    Set<ItemType> getTypes();
}
