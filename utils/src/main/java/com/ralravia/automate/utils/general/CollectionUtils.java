package com.ralravia.automate.utils.general;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for lists and maps.
 */
public class CollectionUtils {

    /**
     * Get the intersection of two lists
     *
     * @param source1 list of elements to check against source 2
     * @param source2 list of elements to check contains for elements from source 1
     * @param <E>     data type of the given lists
     * @return intersection of the given lists
     */
    public static <E> List<E> intersection(List<E> source1, List<E> source2) {
        // Keeps the order and duplicates of source1. Hashing source2 makes each lookup constant
        // time, so the whole call is linear.
        List<E> result = new ArrayList<>();

        Set<E> source2Set = new HashSet<>(source2);

        for (E item : source1) {
            if (source2Set.contains(item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Merges the values of source into target: keys missing from target are added with the source collection,
     * existing target collections get all source values added
     *
     * @param target map which gets the values from source
     * @param source map to get the values from
     * @return the given target map with the merged values from source
     */
    @SuppressWarnings("unchecked")
    public static <K, T, V extends Collection<T>> Map<K, V> intersectMapValues(Map<K, V> target, Map<K, V> source) {
        // Changes target in place. A source collection added for a new key is shared, not copied,
        // so later merges into that key also change the source's collection.
        for (Map.Entry<K, V> entry : source.entrySet()) {
            V collection = target.get(entry.getKey());
            if (collection == null) {
                target.put(entry.getKey(), entry.getValue());
            } else {
                collection.addAll(entry.getValue());
            }
        }

        return target;
    }
}
