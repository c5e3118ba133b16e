package com.ralravia.automate.utils.models.internal.formbuilder;

import java.util.Collection;

/**
 * Supplies option values at runtime for a field whose values come from a DynamicValuesType.
 */
public abstract class DynamicValuesProducer {
    /**
     * Method to produce the values given the current dynamic values type. This ensures the method that retrieves the values can be aware of this type value while producing the values.
     * @param dynamicValuesType the current dynamic values type
     * @return the values
     */
    public abstract Collection<String> produce(DynamicValuesType dynamicValuesType);
}
