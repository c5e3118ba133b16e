/*
 * Choice between memory-intensive and compute-intensive evaluation; toString returns localized
 * text, so name() is the stable identifier.
 */
package com.ralravia.automate.workflow.core.execution.options.generateduplicatefields;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EvaluationMethod {

    MEMORY_INTENSIVE,
    COMPUTE_INTENSIVE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
