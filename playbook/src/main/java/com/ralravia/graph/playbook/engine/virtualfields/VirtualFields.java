/*
 * Gives an object its virtual-field form: Items and Communications get wrappers, objects with the
 * VirtualFieldsSupport marker and everything else pass through unchanged, and null stays null.
 */
package com.ralravia.graph.playbook.engine.virtualfields;

import nuix.Case;
import nuix.Communication;
import nuix.Item;

public class VirtualFields {

    public static Object withVirtualFields(Object object, Case caze) {
        if (object == null) {
            return null;
        } else if (object instanceof VirtualFieldsSupport) {
            return object;
        } else if (object instanceof Item) {
            return new DefaultItemWithVirtualFields(((Item) object), caze);
        } else if (object instanceof Communication) {
            return new DefaultCommunicationWithVirtualFields((Communication) object);
        } else {
            return object;
        }
    }

    public interface VirtualFieldsSupport {
    }
}
