// Stand-in for the document engine API (a host program not available here): what a callback is told about one item.
package nuix.standin;

import nuix.Item;
import nuix.ItemEventInfo;

public class StandInItemEventInfo implements ItemEventInfo {
    private final Item item;
    private final String stage;
    private final int stageCount;
    private final Throwable failure;

    StandInItemEventInfo(Item item, String stage, int stageCount, Throwable failure) {
        this.item = item;
        this.stage = stage;
        this.stageCount = stageCount;
        this.failure = failure;
    }

    @Override
    public Throwable getFailure() {
        return failure;
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public String getStage() {
        return stage;
    }

    @Override
    public int getStageCount() {
        return stageCount;
    }
}
