package com.ralravia.automate.scheduler.security.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.stubs.oidc.OidcStandIn;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserServiceType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class OidcSignInTest {

    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> post(String url, String form) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void userSignsInThroughTheOpenIdConnectServiceAndTheUiClaimsTheSession() throws Exception {
        OidcStandIn oidc = OidcStandIn.start(0);
        try {
            SchedulerApplication application = RunningScheduler.application();
            OidcUserService service = new OidcUserService();
            service.setId(UidUtils.getRandom());
            service.setName("Company sign-in");
            service.setUserServiceType(UserServiceType.OIDC);
            service.setOidcUserServiceType(OidcUserServiceType.GENERIC);
            service.setEnabled(true);
            service.setEnableAuthentication(true);
            service.setSynchronizeUsers(false);
            service.setWellKnownConfiguration(oidc.url() + "/.well-known/openid-configuration");
            service.setClientId("automate");
            service.setClientSecret("client-secret");
            service.setScope("openid email");
            service.setUsernameClaim("email");
            service.setDefaults();
            application.getSchedulerConfigurationDao().addUserService(service);
            application.getUserServiceResource().initializeUserServicesFromStore();

            String uiNonce = UidUtils.getRandom();
            HttpResponse<String> start = post(RunningScheduler.url() + "/v1/users/oidcAuth", "scope=Company+sign-in&uiNonce=" + uiNonce);
            assertEquals(303, start.statusCode());
            String authorize = start.headers().firstValue("Location").orElseThrow();
            HttpResponse<String> form = http.send(HttpRequest.newBuilder(URI.create(authorize + "&login_hint=jo%40corp.test")).build(),
                    HttpResponse.BodyHandlers.ofString());
            Matcher action = Pattern.compile("action=\"([^\"]+)\".*name=\"code\" value=\"([^\"]+)\".*name=\"state\" value=\"([^\"]+)\"").matcher(form.body());
            assertTrue(action.find(), form.body());
            assertEquals(200, post(action.group(1), "code=" + action.group(2) + "&state=" + action.group(3)).statusCode());

            HttpResponse<String> session = post(RunningScheduler.url() + "/v1/users/oidcSession", "uiNonce=" + uiNonce);
            assertEquals(200, session.statusCode(), session.body());
            String token = (String) new com.fasterxml.jackson.databind.ObjectMapper().readValue(session.body(), Map.class).get("token");
            BearerUser jo = application.getBearerAuthenticator().authenticate(token).orElseThrow();
            assertEquals("jo@corp.test", jo.getName());
        } finally {
            oidc.stop();
        }
    }
}
