/*
 * Makes a Graph list response of eDiscovery objects reorder any list given to setValue by creation
 * date.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.ralravia.automate.utils.models.internal.graphapi.ListValueResponse;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;

import java.util.Comparator;
import java.util.List;

public class EDiscoveryListValueResponse<T extends EDiscoveryObject> extends ListValueResponse<T>
{
    @Override
    public void setValue(List<T> value) {
        super.setValue(value);
        // Puts the newest created first and null dates last; the sort runs in place, so the list
        // must be non-null and modifiable.
        value.sort(Comparator.comparing(MicrosoftGraphObject::getCreatedDate, Comparator.nullsLast(Comparator.reverseOrder())));
    }
}
