/*
 * Base for usage tallies that merge in place and export as strings.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import java.util.List;

public abstract class Consumption {

    public abstract List<String> toStringList();

    public abstract void add(Consumption c);

}
