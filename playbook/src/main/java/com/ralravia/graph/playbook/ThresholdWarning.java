package com.ralravia.graph.playbook;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times a piece of work and logs a warning when it takes longer than a threshold in milliseconds.
 * The description is only built when the warning is written.
 */
public final class ThresholdWarning {
    private static final Logger log = LoggerFactory.getLogger(ThresholdWarning.class);

    private ThresholdWarning() {
    }

    /**
     * The check runs in finally, so work that throws is still timed and can be logged before the
     * exception propagates. Elapsed time is truncated to whole milliseconds, so 1999999 ns counts
     * as 1 ms.
     */
    public static <T> T warnIfExceedsThreshold(Supplier<T> work, int thresholdMillis, Supplier<String> description) {
        final long start = System.nanoTime();
        try {
            return work.get();
        } finally {
            final long elapsedMillis = (System.nanoTime() - start) / 1_000_000L;
            if (elapsedMillis > thresholdMillis) {
                log.warn("Took {} ms, over the threshold of {} ms: {}", elapsedMillis, thresholdMillis, description.get());
            }
        }
    }
}
