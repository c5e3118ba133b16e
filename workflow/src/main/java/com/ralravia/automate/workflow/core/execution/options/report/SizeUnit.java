/*
 * Byte units with their multiplier: decimal ones step by 1000, binary ones by 1024.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SizeUnit {

    B(1.0),
    KB(1000),
    KiB(1024),
    MB(1000 * 1000.0),
    MiB(1024 * 1024.0),
    GB(1000 * 1000 * 1000.0),
    GiB(1024 * 1024 * 1024.0);

    private final double value;

    private SizeUnit(double value) {
        this.value = value;
    }

    /**
     * Bytes per unit as a double: MiB gives 1048576.0, so 3145728 bytes divided by it is 3.0.
     */
    public double getValue() {
        return value;
    }

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
