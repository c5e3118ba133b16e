// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Collection;
import java.util.List;

public interface ItemSorter {
    List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression);
}
