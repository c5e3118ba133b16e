package com.ralravia.automate.scheduler.security.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.stubs.ums.UmsStandIn;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.Test;

class UmsSignInTest {

    @Test
    void umsUserSignsInAndSignsOutThroughTheUmsSession() throws Exception {
        UmsStandIn ums = UmsStandIn.start(0);
        Client client = ClientBuilder.newClient();
        try {
            SchedulerApplication application = RunningScheduler.application();
            UmsUserService service = new UmsUserService();
            service.setId(UidUtils.getRandom());
            service.setName("Company UMS");
            service.setUserServiceType(UserServiceType.UMS);
            service.setEnabled(true);
            service.setEnableAuthentication(true);
            service.setSynchronizeUsers(false);
            service.setUrl(ums.url());
            service.setDefaults();
            application.getSchedulerConfigurationDao().addUserService(service);
            application.getUserServiceResource().initializeUserServicesFromStore();

            Map<?, ?> answer = client.target(RunningScheduler.url() + "/v1/users/password").request()
                    .post(Entity.json(Map.of("username", "kim@corp.test", "password", "pw", "scope", "Company UMS")), Map.class);
            String token = (String) answer.get("token");
            assertNotNull(token);
            BearerUser kim = application.getBearerAuthenticator().authenticate(token).orElseThrow();
            assertTrue(kim instanceof UmsBearerUser);
            assertEquals("kim@corp.test", kim.getName());

            // signing out ends the UMS session too
            UmsUtil umsClient = application.getUserServiceResource().getUmsClientForScope("Company UMS", RunningScheduler.url());
            assertTrue(umsClient.validateUserSession((UmsBearerUser) kim));
            assertEquals(204, client.target(RunningScheduler.url() + "/v1/users").request().header("Authorization", "Bearer " + token).delete().getStatus());
            assertEquals(false, umsClient.validateUserSession((UmsBearerUser) kim));
        } finally {
            client.close();
            ums.stop();
        }
    }
}
