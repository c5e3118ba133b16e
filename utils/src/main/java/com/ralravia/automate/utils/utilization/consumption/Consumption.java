package com.ralravia.automate.utils.utilization.consumption;

import com.google.common.collect.Iterables;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds a batch of events; the retry flag is transient and resets to false after deserialization.
 */
public class Consumption implements Serializable{
    private final static int CONSUMPTION_CUSTODIANS_SPLIT_SIZE=1000;
    private List<ConsumptionEvent> consumptionEvents;
    private transient boolean isRetry;

    public Consumption(){
        consumptionEvents=new ArrayList<ConsumptionEvent>();
    }

    /**
     * Keeps the given list itself; a null or unmodifiable list makes add fail.
     */
    public Consumption(List<ConsumptionEvent> consumptionEvents){
        this.consumptionEvents=consumptionEvents;
    }

    public List<ConsumptionEvent> getConsumptionEvents(){
        return consumptionEvents;
    }

    public void setConsumptionEvents(List<ConsumptionEvent> consumptionEvents){
        this.consumptionEvents = consumptionEvents;
    }

    public void add(ConsumptionEvent consumptionEvent){
        consumptionEvents.add(consumptionEvent);
    }

    public String getId(){
        // Null for an empty batch; otherwise the first event's id stands for the whole batch.
        if(consumptionEvents==null||consumptionEvents.size()==0){
            return null;
        }
        ConsumptionEvent consumptionEvent=consumptionEvents.get(0);
        return consumptionEvent.getConsumptionEventId();
    }

    public boolean isRetry(){
        return isRetry;
    }

    public void setRetry(boolean retry){
        isRetry = retry;
    }

    /**
     * Break the resource sub ids into multiple consumption events to ensure that no event
     * carries more than {@value #CONSUMPTION_CUSTODIANS_SPLIT_SIZE} of them.
     * Each event is a copy of the template event with a new uid.
     * Units for each event is the number of ids in that event.
     * @param templateEvent event copied for each partition
     * @param resourceSubIds ids to split across the events
     */
    public void addConsumptionEvents(ConsumptionEvent templateEvent, Set<String> resourceSubIds){
        // Example: 2,500 ids give events of 1,000, 1,000 and 500 units. Partition order follows
        // the set's iteration order.
        Iterable<List<String>> partitions=Iterables.partition(resourceSubIds, CONSUMPTION_CUSTODIANS_SPLIT_SIZE);
        for(List<String> partition:partitions){
            // Partitions are never empty, so this only guards the empty input case, which adds no
            // events.
            if(partition.size()>0){
                // Shallow copy: fields other than those set below are shared with the template,
                // which itself is never added.
                ConsumptionEvent copyEvent=templateEvent.clone();
                copyEvent.setConsumptionEventId(UidUtils.getRandom());
                copyEvent.setResourceSubId(SerializationUtils.toJson(partition));
                copyEvent.setUnits(partition.size());
                add(copyEvent);
            }
        }
    }
}
