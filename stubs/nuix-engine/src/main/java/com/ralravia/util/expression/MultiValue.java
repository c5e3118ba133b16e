// Stand-in for the document engine API (a host program not available here).
package com.ralravia.util.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The several values of a metadata field that holds more than one, such as the recipients of an
 * email.
 */
public class MultiValue {
    private final List<Object> values;

    public MultiValue(Collection<?> values) {
        this.values = new ArrayList<>(values);
    }

    /**
     * @return the values joined by "; ", for example "a@x.com; b@x.com"
     */
    @Override
    public String toString() {
        return values.stream().map(String::valueOf).collect(Collectors.joining("; "));
    }
}
