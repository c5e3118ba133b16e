package com.ralravia.automate.workflow.core.execution.options.nativeocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different worker assignment mode options.
 *
 */
public enum WorkersAssignmentMode {
    /** Use this option to set the worker assignment mode to PREDETERMINED. */
    PREDETERMINED,
    /** Use this option to set the worker assignment mode to PER_CPU_CORE. */
    PER_CPU_CORE;

    /**
     * Display text is localized. Use name() for stored or compared values.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
