// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Set;

public interface ItemTypeUtility {
    Set<ItemKind> getAllKinds();
    Set<ItemType> getAllTypes();
}
