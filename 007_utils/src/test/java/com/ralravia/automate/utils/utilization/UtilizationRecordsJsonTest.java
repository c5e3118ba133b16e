package com.ralravia.automate.utils.utilization;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilizationRecordsJsonTest {

    @Test
    void cloneCarriesTheRecordsThroughJson() {
        Client client = new Client();
        client.setClientId("c1");
        client.setClientName("Acme");
        client.setClientIsActive(true);
        Engine engine = new Engine();
        engine.setEngineId("e1");
        engine.setServerId("s1");
        CollectionTarget target = new CollectionTarget();
        target.setTargetId("t1");
        target.setCollectionId("col1");
        target.setTargetType(CollectionTargetType.ECC_COMPUTER);
        UtilizationRecords records = new UtilizationRecords();
        records.setClients(new HashSet<>(Set.of(client)));
        records.setEngines(new HashSet<>(Set.of(engine)));
        records.setCollectionTargets(new HashSet<>(Set.of(target)));

        UtilizationRecords copy = records.clone();

        Client copiedClient = copy.getClients().iterator().next();
        assertEquals("Acme", copiedClient.getClientName());
        assertTrue(copiedClient.getClientIsActive());
        assertEquals("s1", copy.getEngines().iterator().next().getServerId());
        assertTrue(copy.getCollectionTargets().contains(target));
        assertEquals(CollectionTargetType.ECC_COMPUTER, copy.getCollectionTargets().iterator().next().getTargetType());
    }
}
