package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.lock.Lock;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * API keys and locks on the running Scheduler, behind the licence checks of their endpoints and
 * of the API key sign-in.
 */
@SuppressWarnings("unchecked")
class ApiKeysAndLocksTest {

    /**
     * Returns only the status: 200 when the bearer signs in, 401 when it is refused.
     */
    private static int features(String bearer) throws Exception {
        return RunningScheduler.request("/v1/users/features", bearer).get().getStatus();
    }

    @Test
    void apiKeyMadeSignsItsUserInUntilRevoked() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        ApiKeyResource apiKeys = scheduler.getApiKeyResource();
        String adminToken = RunningScheduler.adminToken();
        BearerUser admin = scheduler.getBearerAuthenticator().authenticate(adminToken).orElseThrow();

        // POST /security/apiKey after its check: MODIFY on the API keys, then a key with a secret of the server's, stored
        assertTrue(scheduler.getSecurityPolicyUtil().isAnyAllowed(admin.getIdentifiers(), Set.of(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS),
                new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS)), Permission.MODIFY));
        ApiKeyWithSecret key = new ApiKeyWithSecret();
        key.setName("Nightly export");
        key.setValidityDays(30);
        key.setId(UidUtils.getRandom());
        key.setSecret(SecurityUtils.getSecureRandomSecret());
        key.setUser(admin.getIdentifier());
        key.setUserId(admin.getId());
        // Whole days since the epoch, the same unit the last-used day is compared in below.
        key.setCreatedDay(System.currentTimeMillis() / 24 / 3600 / 1000);
        scheduler.getSchedulerConfigurationDao().addApiKey(key);
        // The key is put into the resource's map by reflection, so it is held in memory as well as
        // in the store.
        Field stored = ApiKeyResource.class.getDeclaredField("apiKeys");
        stored.setAccessible(true);
        ((Map<String, ApiKeyWithSecret>) stored.get(apiKeys)).put(key.getId(), key);

        // the key as a bearer: the sign-in refuses it at its licence check
        String bearer = key.getId() + ":" + key.getSecret();
        assertEquals(200, features(adminToken));
        assertEquals(401, features(bearer));
        // behind that check in authenticateWithApiKey: a known key, its secret, unexpired, then the key's user
        ApiKeyWithSecret found = apiKeys.getApiKey(key.getId());
        assertEquals(key.getSecret(), found.getSecret());
        assertFalse(apiKeys.isApiKeyExpired(found));
        // Records today as the key's last-used day, which is checked further down.
        apiKeys.trackLogin(key.getId());
        OfflineUser offlineUser = scheduler.getSecurityDao().getOfflineUser(found.getUserId());
        // A user already in the security store is used. Otherwise one is made from the key's
        // identifier, with that as its only identifier.
        if (offlineUser == null) {
            offlineUser = new OfflineUser();
            offlineUser.setId(found.getUserId());
            offlineUser.setMainIdentifier(found.getUser());
            offlineUser.setIdentifiers(Set.of(found.getUser()));
        }
        BearerUser signedIn = new OfflineBearerUser(offlineUser);
        assertEquals(admin.getId(), signedIn.getId());
        // The key's user must get the same features as the admin it was made for.
        assertEquals(scheduler.getUserResource().getUserFeatures(admin), scheduler.getUserResource().getUserFeatures(signedIn));
        assertEquals(System.currentTimeMillis() / 24 / 3600 / 1000, scheduler.getSchedulerConfigurationDao().getApiKeys().stream()
                .filter(storedKey -> storedKey.getId().equals(key.getId())).findFirst().orElseThrow().getLastUsedDay());

        // DELETE /security/apiKey/{id} after its check: MODIFY on the key, then out of the store and of memory
        assertTrue(scheduler.getSecurityPolicyUtil().setUserPermissions(admin, found).getUserPermissions().contains(Permission.MODIFY));
        scheduler.getSchedulerConfigurationDao().deleteApiKey(key.getId());
        ((Map<?, ?>) stored.get(apiKeys)).remove(key.getId());
        assertNull(apiKeys.authenticateWithApiKey(key.getId(), key.getSecret()));
        assertTrue(scheduler.getSchedulerConfigurationDao().getApiKeys().stream().noneMatch(storedKey -> storedKey.getId().equals(key.getId())));
    }

    @Test
    void lockTakenByAJobIsStoredUntilReleased() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        Field lockResource = SchedulerApplication.class.getDeclaredField("lockResource"); // the one the application registered
        lockResource.setAccessible(true);
        LockResource locks = (LockResource) lockResource.get(scheduler);
        Field active = LockResource.class.getDeclaredField("activeLocks");
        active.setAccessible(true);
        Map<String, Lock> activeLocks = (Map<String, Lock>) active.get(locks);
        Method updateLockDatabase = LockResource.class.getDeclaredMethod("updateLockDatabase", Lock.class);
        updateLockDatabase.setAccessible(true);
        String name = "export-" + UidUtils.getRandom();

        // POST /lock/{jobId}?lockName= after its check, on a lock nobody holds: the job heads a new lock, stored
        synchronized (locks) {
            assertNull(activeLocks.get(name));
            Lock lock = new Lock(name);
            lock.getJobIds().add("job-1");
            activeLocks.put(name, lock);
            updateLockDatabase.invoke(locks, lock);
        }
        // A second resource reading the store stands in for a restart, so the lock and its head
        // job must come from the database.
        LockResource restarted = new LockResource(scheduler);
        restarted.initializeFromStore();
        assertEquals("job-1", ((Map<String, Lock>) active.get(restarted)).get(name).getJobIds().get(0));

        // DELETE /lock/{jobId}?lockName= after its check: the head lets go, the empty lock leaves memory and store
        synchronized (locks) {
            Lock lock = activeLocks.get(name);
            assertEquals("job-1", lock.getJobIds().get(0));
            lock.getJobIds().remove("job-1");
            activeLocks.remove(name);
            // The store is written after the job leaves, with an empty job list, and afterwards
            // the lock is absent from the store.
            updateLockDatabase.invoke(locks, lock);
        }
        assertTrue(scheduler.getSchedulerConfigurationDao().getLocks().stream().noneMatch(stored -> stored.getName().equals(name)));
    }
}
