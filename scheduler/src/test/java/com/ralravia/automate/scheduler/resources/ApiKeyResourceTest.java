package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.apikey.EphemeralApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiKeyResourceTest {

    @TempDir
    Path stores;

    @Test
    void keysOpenOnlyWithTheirSecretWhileValidAndStoredKeysNeedTheLicence() throws Exception {
        SchedulerApplication application = TestScheduler.withStores(stores);
        ApiKeyResource apiKeys = new ApiKeyResource(application);
        // Set on the application so that lookups through it reach this resource.
        TestScheduler.set(application, "apiKeyResource", apiKeys);
        // stored secrets are encrypted with a key made from the instance id
        TestScheduler.set(application, "instanceId", "instance-1");
        Identifier jane = new Identifier(IdentifierType.SYSTEM_USERNAME, "jane");
        OfflineUser offlineUser = new OfflineUser();
        offlineUser.setId("u1");
        offlineUser.setMainIdentifier(jane);
        offlineUser.setIdentifiers(Set.of(jane));
        application.getSecurityDao().addOfflineUser(offlineUser);

        EphemeralApiKeyWithSecret ephemeral = apiKeys.addEphemeralApiKey(new OfflineBearerUser(offlineUser));
        BearerUser user = apiKeys.authenticateWithEphemeralApiKey(ephemeral.getId(), ephemeral.getSecret());
        assertNotNull(user);
        assertEquals("u1", user.getId());
        // One extra character is enough to make the secret wrong.
        assertNull(apiKeys.authenticateWithEphemeralApiKey(ephemeral.getId(), ephemeral.getSecret() + "x"));
        // This changes the returned key. The refusal that follows depends on the resource checking
        // this same object.
        ephemeral.setValidityDuration(0);
        assertNull(apiKeys.authenticateWithEphemeralApiKey(ephemeral.getId(), ephemeral.getSecret()));

        ApiKeyWithSecret key = new ApiKeyWithSecret();
        key.setId("k1");
        key.setSecret("s1");
        key.setUser(jane);
        key.setUserId("u1");
        // Whole days since the epoch: milliseconds divided by 1000, 3600 and 24, so 86,400,000 ms
        // gives day 1.
        key.setCreatedDay(System.currentTimeMillis() / 24 / 3600 / 1000);
        key.setValidityDays(30);
        application.getSchedulerConfigurationDao().addApiKey(key);
        // Reloaded so that the key added to the store is also held in memory.
        apiKeys.initializeFromStore();
        // this machine holds no licence, so a stored key with the right secret is refused
        assertNull(apiKeys.authenticateWithApiKey("k1", "s1"));
        assertNotEquals(State.OK, apiKeys.getApiKey("k1").getStatus().getCode());
    }
}
