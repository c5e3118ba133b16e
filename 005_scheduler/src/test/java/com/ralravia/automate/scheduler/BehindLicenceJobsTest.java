package com.ralravia.automate.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.resources.ClientPoolResource;
import com.ralravia.automate.scheduler.resources.ClientResource;
import com.ralravia.automate.scheduler.utils.SecurityPolicyUtil;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Scheduler's jobs as they run once an endpoint's licence check has passed: the Scheduler is
 * started from its shipped scheduler.yml on new stores, the admin signs in, and each test calls
 * what the endpoints run after their check, in their order.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class BehindLicenceJobsTest {

    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"));

    SchedulerApplication scheduler;
    SecurityPolicyUtil policies;
    BearerUser admin;

    @BeforeEach
    void signIn() throws Exception {
        scheduler = APP.getApplication();
        policies = scheduler.getSecurityPolicyUtil();
        String token = (String) APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api/v1/users/password")
                .request().post(Entity.json(Map.of("username", "admin", "password", "admin", "scope", "Internal")))
                .readEntity(Map.class).get("token");
        admin = scheduler.getBearerAuthenticator().authenticate(token).orElseThrow();
    }

    private boolean allowed(BuiltInScopeIdentifiers builtInScope, Permission permission) {
        return policies.isAnyAllowed(admin.getIdentifiers(), Set.of(new Identifier(IdentifierType.BUILTIN, builtInScope)), permission);
    }

    @Test
    void clientsMattersAndClientPools() {
        ClientResource clients = scheduler.getClientResource();

        // POST /client: MODIFY on all clients, a name, then addClientInternal
        assertTrue(allowed(BuiltInScopeIdentifiers.ALL_CLIENTS, Permission.MODIFY));
        Client client = new Client();
        client.setName(" Acme ");
        client.setEnabled(true);
        String clientId = clients.addClientInternal(admin, client, "127.0.0.1").getId();
        assertEquals("Acme", clients.getVisibleClientModels(admin, false).stream()
                .filter(listed -> listed.getId().equals(clientId)).findFirst().orElseThrow().getName());
        // the harmless mistake: the same name in other case is one the endpoint finds among the clients (400 clientExists)
        assertTrue(clients.getClients().stream().anyMatch(existing -> existing.getName().equalsIgnoreCase("ACME")));

        // POST /client/matter: the client's MODIFY, no matter of that name under it, then the store
        assertTrue(policies.setUserPermissions(admin, clients.getClient(clientId)).getUserPermissions().contains(Permission.MODIFY));
        assertTrue(clients.getClientMatters(clientId).isEmpty());
        Matter matter = new Matter();
        matter.setName("Case 1");
        matter.setClientId(clientId);
        matter.setId("matter-" + clientId);
        matter.setDefaults();
        scheduler.getClientMatterDao().addMatter(matter);
        // PUT /client/matter/{id}: the matter as updated by the user
        matter.setDescription("first case");
        clients.updateMatterByUserInternal(matter, admin);
        assertEquals("first case", new ClientResource(scheduler).getClientMatters(clientId).iterator().next().getDescription());

        // POST /client/pools: MODIFY on all client pools, a free name, no parameter conflict, then the store and its clients
        ClientPoolResource pools = scheduler.getClientPoolResource();
        assertTrue(allowed(BuiltInScopeIdentifiers.ALL_CLIENT_POOLS, Permission.MODIFY));
        ClientPool pool = new ClientPool();
        pool.setId("pool-" + clientId);
        pool.setName("Pool of Acme");
        pool.setClientIds(Set.of(clientId));
        pool.setDefaults();
        assertFalse(pools.getClientPools().stream().anyMatch(existing -> existing.getName().equals(pool.getName())));
        assertNull(pools.verifyNoClientPoolParameterConflicts(admin, pool, "Add"));
        assertEquals(0, scheduler.getClientMatterDao().updateClientPool(pool));
        scheduler.getClientMatterDao().addClientPool(pool);
        pools.initializeClientPoolsFromStore();
        pools.setPoolClientIds(pool.getId(), pool.getClientIds());
        assertEquals(Set.of(clientId), pools.getClientPool(pool.getId()).getClientIds());
        assertEquals(Set.of("Pool of Acme"), pools.getClientPoolsContainingClientId(clientId).stream()
                .map(ClientPool::getName).collect(Collectors.toSet()));

        // DELETE /client/{id} is refused while the client has a matter; once the matter is deleted it goes
        assertEquals(1, clients.getClientMatters(clientId).size());
        scheduler.getClientMatterDao().deleteMatter(matter.getId());
        scheduler.getClientMatterDao().deleteClient(clientId);
        assertNull(new ClientResource(scheduler).getClient(clientId));
    }
}
