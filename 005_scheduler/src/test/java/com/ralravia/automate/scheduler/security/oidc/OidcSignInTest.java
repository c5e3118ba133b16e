package com.ralravia.automate.scheduler.security.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;
import com.ralravia.automate.scheduler.security.oidc.google.GoogleOidcUserServiceClient;
import com.ralravia.automate.stubs.oidc.OidcStandIn;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserServiceType;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

    private BearerUser signInThrough(String name, String wellKnownConfiguration, String user) throws Exception {
        OidcUserService service = new OidcUserService();
        service.setUserServiceType(UserServiceType.OIDC);
        service.setOidcUserServiceType(OidcUserServiceType.GENERIC);
        service.setWellKnownConfiguration(wellKnownConfiguration);
        return signInThrough(service, name, "/v1/users/oidcAuth", user);
    }

    private BearerUser signInThrough(OidcUserService service, String name, String startPath, String user) throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        service.setId(UidUtils.getRandom());
        service.setName(name);
        service.setEnabled(true);
        service.setEnableAuthentication(true);
        service.setSynchronizeUsers(false);
        service.setClientId("automate");
        service.setClientSecret("client-secret");
        service.setScope("openid email");
        service.setUsernameClaim("email");
        service.setDefaults();
        application.getSchedulerConfigurationDao().addUserService(service);
        application.getUserServiceResource().initializeUserServicesFromStore();

        String uiNonce = UidUtils.getRandom();
        HttpResponse<String> start = post(RunningScheduler.url() + startPath, "scope=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&uiNonce=" + uiNonce);
        assertEquals(303, start.statusCode());
        String authorize = start.headers().firstValue("Location").orElseThrow();
        HttpResponse<String> form = http.send(HttpRequest.newBuilder(URI.create(authorize + "&login_hint=" + URLEncoder.encode(user, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        Matcher action = Pattern.compile("action=\"([^\"]+)\".*name=\"code\" value=\"([^\"]+)\".*name=\"state\" value=\"([^\"]+)\"").matcher(form.body());
        assertTrue(action.find(), form.body());
        assertEquals(200, post(action.group(1), "code=" + action.group(2) + "&state=" + action.group(3)).statusCode());

        HttpResponse<String> session = post(RunningScheduler.url() + "/v1/users/oidcSession", "uiNonce=" + uiNonce);
        assertEquals(200, session.statusCode(), session.body());
        String token = (String) new ObjectMapper().readValue(session.body(), Map.class).get("token");
        return application.getBearerAuthenticator().authenticate(token).orElseThrow();
    }

    @Test
    void userSignsInThroughAGenericServiceAndTheUiClaimsTheSession() throws Exception {
        OidcStandIn oidc = OidcStandIn.start(0);
        try {
            assertEquals("jo@corp.test", signInThrough("Company sign-in", oidc.url() + "/.well-known/openid-configuration", "jo@corp.test").getName());
        } finally {
            oidc.stop();
        }
    }

    @Test
    void userSignsInThroughAGoogleService() throws Exception {
        OidcStandIn oidc = OidcStandIn.start(0);
        try {
            // the well-known URL names the provider, as Google's does
            BearerUser user = signInThrough("Google sign-in", oidc.url() + "/accounts.google/.well-known/openid-configuration", "lu@corp.test");
            assertEquals("lu@corp.test", user.getName());
            String serviceId = RunningScheduler.application().getUserServiceResource()
                    .getEnabledOidcUserServiceIdForDisplayName("Google sign-in", RunningScheduler.url());
            assertEquals(GoogleOidcUserServiceClient.class,
                    RunningScheduler.application().getUserServiceResource().getOidcUserServiceClient(serviceId).getClass());
        } finally {
            oidc.stop();
        }
    }

    @Test
    void userSignsInThroughAMicrosoftServiceWhoseHostsTheSettingPointsAtTheStandIn() throws Exception {
        OidcStandIn oidc = OidcStandIn.start(0);
        SchedulerConfiguration configuration = RunningScheduler.application().getConfiguration();
        configuration.setMicrosoftHostsUrl(oidc.url());
        try {
            MicrosoftUserService service = new MicrosoftUserService();
            service.setUserServiceType(UserServiceType.MICROSOFT);
            service.setoAuthVersion(MicrosoftOAuthVersion.V2);
            service.setTenant("corp-tenant");
            BearerUser user = signInThrough(service, "Microsoft sign-in", "/v1/users/oidcMicrosoftAuth", "ad@corp.test");
            assertEquals(OidcMicrosoftBearerUser.class, user.getClass());
            assertEquals("ad@corp.test", user.getName());
        } finally {
            configuration.setMicrosoftHostsUrl(null);
            oidc.stop();
        }
    }
}
