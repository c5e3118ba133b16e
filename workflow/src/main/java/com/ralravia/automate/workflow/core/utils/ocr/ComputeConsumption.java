/*
 * Tracks one running duration as a consumption figure, merged in place with other durations and
 * exported as a one-element string list.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import java.util.ArrayList;
import java.util.List;

public class ComputeConsumption extends Consumption{

    private long duration;

    public ComputeConsumption(long duration) {
        this.duration = duration;
    }

    @Override
    public List<String> toStringList() {
        List <String> result = new ArrayList<>();
        result.add(String.valueOf(duration));
        return result;
    }

    @Override
    public void add(Consumption c) {

        // Null is ignored, another ComputeConsumption is summed in (80 plus 120 gives 200), and
        // any other kind throws.
        if(c == null) return;
        if(c instanceof ComputeConsumption) {
            duration += ((ComputeConsumption) c).getDuration();
        }else{
            throw new IllegalArgumentException("Cannot add " + getClass().getSimpleName() + " with " + c.getClass().getSimpleName());
        }

    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
