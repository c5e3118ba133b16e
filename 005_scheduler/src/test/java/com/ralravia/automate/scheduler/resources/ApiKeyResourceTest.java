package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerWithStores;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.scheduler.security.internal.InternalBearerUser;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.apikey.EphemeralApiKeyWithSecret;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiKeyResourceTest {

    @TempDir
    Path stores;

    @Test
    void keySecretIsCheckedAndStoredKeysNeedTheApiLicence() throws Exception {
        SchedulerApplication application = SchedulerWithStores.open(stores);
        SchedulerWithStores.set(application, "licenceUtils", new LicenceUtils());
        ApiKeyResource resource = new ApiKeyResource(application);
        SchedulerWithStores.set(application, "apiKeyResource", resource);

        // The key's owner as the bearer authenticator records users that sign in.
        BearerUser alice = new InternalBearerUser("alice", "alice-id");
        OfflineUser offlineUser = new OfflineUser();
        offlineUser.setId(alice.getId());
        offlineUser.setMainIdentifier(alice.getIdentifier());
        offlineUser.setIdentifiers(Set.of(alice.getIdentifier()));
        application.getSecurityDao().addOfflineUser(offlineUser);

        EphemeralApiKeyWithSecret ephemeral = resource.addEphemeralApiKey(alice);
        String[] token = ephemeral.getBearerToken().split(":");
        BearerUser user = resource.authenticateWithEphemeralApiKey(token[0], token[1]);
        assertNotNull(user);
        assertEquals("alice-id", user.getId());
        assertNull(resource.authenticateWithEphemeralApiKey(token[0], "wrong"));

        // A stored key with the right secret is refused while no licence holds the API module.
        ApiKeyWithSecret stored = new ApiKeyWithSecret();
        stored.setId("key-1");
        stored.setName("Key");
        stored.setSecret("secret");
        stored.setUser(alice.getIdentifier());
        stored.setUserId(alice.getId());
        stored.setCreatedDay(System.currentTimeMillis() / 86400000L);
        stored.setValidityDays(30);
        application.getSchedulerConfigurationDao().addApiKey(stored);
        resource.initializeFromStore();
        assertNull(resource.authenticateWithApiKey("key-1", "secret"));
        assertEquals(State.ERROR, resource.getApiKey("key-1").getStatus().getCode());
    }
}
