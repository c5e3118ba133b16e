/*
 * Returns a new list ordered by top-level item date, earliest first, breaking ties by item
 * position; the input list is left unchanged.
 */
package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;

import java.util.Arrays;
import java.util.List;

import nuix.Item;

public class Sorter {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationParser.class);

    public List<Item> sortByTopLevelItemDate(List<Item> originalItems) {
        Item[] items = originalItems.toArray(new Item[0]);

        Arrays.sort(items, (o1, o2) -> {
                    // Items with no top-level item date sort first.
                    long o1Millis = o1.getTopLevelItemDate() == null ? Long.MIN_VALUE : o1.getTopLevelItemDate().getMillis();
                    // Long.MIN_VALUE places items without a date first, e.g. null against 1000
                    // gives MIN_VALUE < 1000 and so -1.
                    long o2Millis = o2.getTopLevelItemDate() == null ? Long.MIN_VALUE : o2.getTopLevelItemDate().getMillis();

                    if (o1Millis == o2Millis) {

                        //  Same date: order by item position
                        return o1.getPosition().compareTo(o2.getPosition());

                    } else if (o1Millis < o2Millis) {
                        // Comparing with < avoids the overflow that subtracting Long.MIN_VALUE
                        // would cause.
                        return -1;
                    } else {
                        return 1;
                    }
                });

        // The returned list is fixed-size and backed by the sorted array.
        return Arrays.asList(items);
    }
}
