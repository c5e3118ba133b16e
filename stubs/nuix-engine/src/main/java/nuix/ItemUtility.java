// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ItemUtility {
    Set<Item> findFamilies(Collection<Item> items);
    Set<Item> intersection(Collection<Item> a, Collection<Item> b);
    Set<Item> difference(Collection<Item> a, Collection<Item> b);
    Set<Item> union(Collection<Item> a, Collection<Item> b);
    Set<Item> findDescendants(Collection<Item> items);
    Set<Item> findItemsAndDescendants(Collection<Item> items);
    Set<Item> findTopLevelItems(Collection<Item> items);
    List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression);
}
