/*
 * Abstract base for Purview operations that report custodian usage for licensing.
 * getOperationConsumption turns the set in consumptionCustodianIds into one CUSTODIAN_USED
 * consumption event. The event is tagged with the licence id, the tenant, the case id and the
 * start and finish times. If no custodian ids are present, it logs a warning and returns null
 * instead of a Consumption.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;

import java.io.IOException;
import java.util.Set;

/**
 * Base class for operations that deal with custodians
 */
public abstract class PurviewCustodianOperation extends PurviewOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCustodianOperation.class);

    /**
     * Only read in this class. Null or empty means no consumption is reported.
     */
    protected Set<String> consumptionCustodianIds;

    @Override
    public Consumption getOperationConsumption() {
        if (consumptionCustodianIds != null && consumptionCustodianIds.size() > 0) {
            Consumption consumption = new Consumption();

            ConsumptionEvent consumptionEvent = new ConsumptionEvent();
            // Each call builds a new event with a fresh random id, so two calls give two distinct
            // event ids.
            consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
            consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());

            // Epochs are milliseconds. If the operation has not finished, start and end are equal;
            // for example, start 5000 with no finish gives end 5000.
            consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
            if (finishedDateTime != null) {
                consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
            } else {
                // Not finished yet: the start time is used as the end
                consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
            }

            consumptionEvent.setPlatformType(ConsumptionPlatformType.MICROSOFT_PURVIEW);
            // If the tenant lookup fails, the error is logged and the platform id is left unset.
            // The event is still built and returned.
            try {
                consumptionEvent.setPlatformId(purviewRestClient.getTenant());
            } catch (IOException e) {
                LOGGER.error("Cannot get Microsoft Purview tenant", e);
            }

            consumptionEvent.setConsumptionType(ConsumptionType.CUSTODIAN_USED);
            consumptionEvent.setUnitType(UnitType.CUSTODIANS);
            consumptionEvent.setResourceType(ResourceType.PURVIEW_CASE_ID);
            consumptionEvent.setResourceId(purviewCaseId);
            consumptionEvent.setResourceSubType(ResourceSubType.CUSTODIAN_IDS);
            // The whole custodian id set is stored as one JSON string in the resource sub-id.
            consumptionEvent.setResourceSubId(SerializationUtils.toJson(consumptionCustodianIds));

            // The job id is set only when an engine is attached to the execution context.
            if (executionContext.getEngine() != null) {
                consumptionEvent.setJobId(executionContext.getEngine().getJobId());
            }

            // The same custodian id set is passed alongside the event when it is added to the
            // Consumption.
            consumption.addConsumptionEvents(consumptionEvent, consumptionCustodianIds);
            return consumption;
        } else {
            LOGGER.warn("Purview custodian operation " + this + " does not have custodians");
        }

        // Reached only from the else branch above, after the warning is logged.
        return null;
    }
}
