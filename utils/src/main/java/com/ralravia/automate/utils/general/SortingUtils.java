/*
 * Sorts the given list in place by a string key taken from each element, ignoring letter case, so
 * "apple" precedes "Banana".
 */
package com.ralravia.automate.utils.general;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class SortingUtils {
    public static <T> void sortList(List<T> list, Function<? super T, ? extends String> sortingField) {
        list.sort(Comparator.comparing(sortingField, String.CASE_INSENSITIVE_ORDER));
    }
}
