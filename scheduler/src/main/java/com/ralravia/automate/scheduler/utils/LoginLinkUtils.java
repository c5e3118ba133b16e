/*
 * Builds and checks signed login links. The token holds a LoginLinkPayload as Base64 JSON and a
 * Base64 HMAC of that encoded text, joined by a dot after "#/login?ssotoken=". The HMAC is keyed
 * by the login-link secret from settings. To read a link, getSsoTokenSplit cuts the token back
 * out, validateLinkSignature recomputes the HMAC check, parsePayload decodes the JSON, and
 * isPayloadValid checks the user, legal hold, user service and link age. isLoginLinkEnabled
 * applies the same legal hold and user service rules as the three-argument isPayloadValid but does
 * not log.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.user.LoginLinkPayload;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.SecurityUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginLinkUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LoginLinkUtils.class);
    private final SchedulerApplication schedulerApplication;

    public LoginLinkUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    public String createLoginLink(String schedulerUrl, LoginLinkPayload linkPayload) throws InvalidKeyException, NoSuchAlgorithmException {
        String payload = SerializationUtils.toJson(linkPayload);
        // The HMAC is taken over this Base64 text rather than the raw JSON, so the verifier can
        // check the token part exactly as received, before decoding it.
        String encodedPayload = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        byte[] signatureBytes = SecurityUtils.computeHmac(encodedPayload, schedulerApplication.getSettingsResource().getLoginLinkKey().getSecret());
        String encodedSignature = Base64.getEncoder().encodeToString(signatureBytes);

        // The slash matters beyond formatting: getSsoTokenSplit looks for "/#/login?ssotoken=", so
        // a link built without it could not be split again.
        String url = schedulerUrl;
        // make sure there is a '/' between base URL and login path.
        if (!url.endsWith("/")) {
            url += "/";
        }
        // Example: a base ending in "app" becomes "app/#/login?ssotoken=P.S", where P is the
        // encoded payload and S the encoded signature.
        url += "#/login?ssotoken=" + encodedPayload + "." + encodedSignature;
        return url;
    }

    public String getUrlFragment(String urlString) throws URISyntaxException {
        URI testUri = new URI(urlString);
        // Returns the decoded text after '#', for example "/login?ssotoken=P.S" for a created
        // link, or null when there is no fragment; malformed input throws URISyntaxException.
        return testUri.getFragment();
    }

    public boolean isLoginLinkEnabled(LegalHold legalHold, UserService userService, LoginLinkScope loginLinkScope) {
        // Flags are compared by identity with Boolean.TRUE, so a null flag fails the enable checks
        // and passes the silent check.
        boolean isLegalHoldValid = legalHold != null
                && legalHold.getSilent() != Boolean.TRUE
                && legalHold.getEnableLoginLinks() == Boolean.TRUE
                && LegalHold.manageStates.contains(legalHold.getState());
        // The auto-expire interval must be non-null and positive, because isPayloadValid turns it
        // into an allowed age.
        boolean isUserServiceValid = userService != null
                && userService.getEnabled() == Boolean.TRUE
                && userService.getEnableLoginLinks() == Boolean.TRUE
                && userService.getLoginLinkAutoExpireInterval() != null
                && userService.getLoginLinkAutoExpireInterval() > 0
                && userService.getLoginLinkScope() == loginLinkScope;
        return isLegalHoldValid && isUserServiceValid;
    }

    /**
     * Checks the same rules as isLoginLinkEnabled in the same order, but logs which rule failed
     * first.
     */
    public boolean isPayloadValid(LegalHold legalHold, UserService userService, LoginLinkScope loginLinkScope) {
        if (legalHold == null) {
            LOGGER.warn("Login link is not valid: Legal Hold is null");
            return false;
        }
        if (legalHold.getSilent() == Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Legal Hold is Silent");
            return false;
        }
        if (legalHold.getEnableLoginLinks() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Login Links are not enabled in the Legal Hold");
            return false;
        }
        if (!LegalHold.manageStates.contains(legalHold.getState())) {
            LOGGER.warn("Login link is not valid: Legal hold state is not present in managed states");
            return false;
        }
        if (userService == null) {
            LOGGER.warn("Login link is not valid: User service is null");
            return false;
        }
        if (userService.getEnabled() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: User service is not enabled");
            return false;
        }
        if (userService.getEnableLoginLinks() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Login Links are not enabled in the User Service");
            return false;
        }
        if (userService.getLoginLinkAutoExpireInterval() == null) {
            LOGGER.warn("Login link is not valid: User Service Login Link Auto Expire Interval is null");
            return false;
        }
        if (userService.getLoginLinkAutoExpireInterval() <= 0) {
            LOGGER.warn("Login link is not valid: User Service Login Link Auto Expire Interval is not greater than 0");
            return false;
        }
        if (userService.getLoginLinkScope() != loginLinkScope) {
            LOGGER.warn("Login link is not valid: Link login scope is different than User Service login scope");
            return false;
        }
        return true;
    }

    public boolean isPayloadValid(LoginLinkPayload linkPayload, boolean ignoreExpiration) {
        // Looks up the user first; the legal hold comes from the payload's id and the user service
        // from the user account's id.
        UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(linkPayload.getUserId());
        if (userAccount == null) {
            LOGGER.warn("Login link is not valid: User Account is null");
            return false;
        }

        if (!userAccount.hasEmail()) {
            LOGGER.warn("Login link is not valid: User Account does not have email");
            return false;
        }

        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(linkPayload.getLegalHoldId());
        UserService userService = schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId());
        // A null legal hold or service is rejected here, which keeps the interval lookup below
        // from seeing a null service.
        if (!isPayloadValid(legalHold, userService, linkPayload.getScope())) {
            LOGGER.warn("Login link is not valid: Link failed payload validation");
            return false;
        }

        // Age in milliseconds; createdDate is read as epoch milliseconds, which getMillis also
        // returns regardless of zone.
        long linkAge = DateTime.now(DateTimeZone.UTC).getMillis() - linkPayload.getCreatedDate();
        // The interval is in minutes: 30 gives 1,800,000 ms, and a link exactly that old already
        // counts as expired because the check uses >=.
        long allowedAge = userService.getLoginLinkAutoExpireInterval() * 60L * 1000L;
        // ignoreExpiration skips only the age check; every other rule above still applies.
        if (!ignoreExpiration && linkAge >= allowedAge) {
            LOGGER.warn("Login link is not valid: Link age " + linkAge + " is greater than the allowed age " + allowedAge);
            return false;
        }
        return true;
    }

    public LoginLinkPayload parsePayload(String loginLink) {
        String[] ssoTokenSplit = getSsoTokenSplit(loginLink);
        // Only the first token part is decoded. The signature is not checked here;
        // validateLinkSignature does that separately.
        String payload = new String(Base64.getDecoder().decode(ssoTokenSplit[0]), StandardCharsets.UTF_8);
        return SerializationUtils.fromJson(payload, LoginLinkPayload.class);
    }

    public boolean validateLinkSignature(String loginLink) {
        boolean valid = false;
        // Any failure, such as a link without the token marker, a missing signature part or bad
        // Base64, is logged and leaves valid false.
        try {
            String[] ssoTokenSplit = getSsoTokenSplit(loginLink);
            String encodedPayload = ssoTokenSplit[0];
            byte[] signatureBytes = Base64.getDecoder().decode(ssoTokenSplit[1]);
            valid = SecurityUtils.validateHmac(signatureBytes, encodedPayload, schedulerApplication.getSettingsResource().getLoginLinkKey().getSecret());
        } catch (Exception e) {
            LOGGER.error("Error validating sso link", e);
        }
        if (!valid) {
            LOGGER.error("Link signature is not valid");
        }
        return valid;
    }

    public String[] getSsoTokenSplit(String loginLink) {
        // Splitting on '.' yields the two parts because standard Base64 never uses that character.
        // A link without the marker gives a one-element array, so index 1 throws
        // ArrayIndexOutOfBoundsException.
        return loginLink.split("/#/login\\?ssotoken=")[1].split("\\.");
    }

}
