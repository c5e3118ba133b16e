// Stand-in for the document engine API (a host program not available here): set operations and sorting over items.
package nuix.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nuix.Item;
import nuix.ItemExpression;
import nuix.ItemSorter;
import nuix.ItemUtility;

public class StandInItemUtility implements ItemUtility, ItemSorter {

    @Override
    public Set<Item> intersection(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.retainAll(new LinkedHashSet<>(b));
        return result;
    }

    @Override
    public Set<Item> difference(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.removeAll(new LinkedHashSet<>(b));
        return result;
    }

    @Override
    public Set<Item> union(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return result;
    }

    @Override
    public Set<Item> findDescendants(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            result.addAll(item.getDescendants());
        }
        return result;
    }

    @Override
    public Set<Item> findItemsAndDescendants(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>(items);
        result.addAll(findDescendants(items));
        return result;
    }

    @Override
    public Set<Item> findTopLevelItems(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            Item topLevel = item.getTopLevelItem();
            if (topLevel != null) {
                result.add(topLevel);
            }
        }
        return result;
    }

    @Override
    public Set<Item> findFamilies(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            result.addAll(item.getFamily());
        }
        return result;
    }

    /**
     * Sorts by the values the expression gives, comparable values in their natural order and
     * others by their text; items with equal values keep their tree order.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression) {
        List<Item> result = new ArrayList<>(items);
        result.sort(Comparator.comparing(Item::getPosition));
        result.sort((a, b) -> {
            Object first = expression.evaluate(a);
            Object second = expression.evaluate(b);
            if (first == null || second == null) {
                return first == null ? (second == null ? 0 : -1) : 1;
            }
            if (first instanceof Comparable && first.getClass().isInstance(second)) {
                return ((Comparable) first).compareTo(second);
            }
            return first.toString().compareTo(second.toString());
        });
        return result;
    }
}
