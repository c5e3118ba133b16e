/*
 * Holds one session's bearer token, an optional separate UI token, and the timestamps that decide
 * when the session expires or when the wrapped user needs a refresh. The constructor starts the
 * refresh clock. generateTokens must then be called to set the creation and access times, build
 * both tokens and push the main token onto the user. isTokenPastValidity and getExpiryMillis
 * combine those timestamps with the scheduler configuration. refreshUser calls the user's own
 * refresh at most once per configured interval. isTokenPastValidity and refreshUser treat API,
 * API-key and OAuth users as always valid and refreshed.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.ApiBearerUser;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcJwtUser;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.SecurityUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BearerUserToken {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerUserToken.class);
	private String token;
	/**
	 * Same value as token when generateTokens is called with true, otherwise a second,
	 * independently generated value.
	 */
	private String uiToken;
	private BearerUser bearerUser;
	/**
	 * Epoch milliseconds in UTC, like lastAccessedDate and lastUserRefresh; both creation and
	 * access times are zero until generateTokens runs.
	 */
	private long createdDate;
	private long lastAccessedDate;
	private long lastUserRefresh;
	private Long invalidatedDate;

	/**
	 * Creates a BearerUserToken object.
	 *
	 * @param bearerUser the BearerUser instance being set.
	 */
	public BearerUserToken(BearerUser bearerUser) {
		this.bearerUser = bearerUser;
		// Starting the clock here means refreshUser does not call bearerUser.refresh until a full
		// authRefresh interval has passed since construction.
		lastUserRefresh = DateTime.now(DateTimeZone.UTC).getMillis();
	}

	/**
	 * Method used to generate the tokens.
	 *
	 * @param sameTokenAndUiToken boolean to determine if the token and UI token are the same.
	 */
	public void generateTokens(boolean sameTokenAndUiToken) {
		// Both timestamps come from the same instant, so a freshly generated token has zero idle
		// time.
		createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
		lastAccessedDate = createdDate;

		token = generateToken();
		if (!sameTokenAndUiToken) {
			uiToken = generateToken();
		} else {
			uiToken = token;
		}

		// Only the main token is pushed to the user; the UI token stays in this object.
		bearerUser.setBearerToken(token);
	}

	/**
	 * This method determines if a token is past validity and returns the reason if it is or null if it is not.
	 *
	 * @return String token expiration reason or null if the token is still valid
	 */
	public String isTokenPastValidity() {
		SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance().getConfiguration();
		// Starts as a non-null reason, so an exception thrown before any branch assigns it reports
		// the token as expired rather than valid.
		String expired = "Default Token Expired";
		try {
			if (bearerUser instanceof ApiBearerUser || bearerUser instanceof ApiKeyUser || bearerUser instanceof OAuthBearerUser) {
				return null;
			} else {
				long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();

				if (bearerUser instanceof OidcJwtUser) {
					OidcJwtUser oidcJwtUser = (OidcJwtUser) bearerUser;
					long tokenExpirationEpoch = oidcJwtUser.getExpirationEpoch();
					// The check is inclusive: a token is still valid at exactly its expiration
					// millisecond.
					if (currentTime <= oidcJwtUser.getExpirationEpoch()) {
						expired = null;
					} else {
						expired = "currentTime > tokenExpirationEpoch:  " + currentTime + " > " + tokenExpirationEpoch;
					}
				} else {
					// Configuration values are seconds; multiplying by 1000L keeps the product a
					// long, e.g. a TTL of 3600 becomes 3,600,000 ms.
					long tokenTimeToLive = schedulerConfiguration.getAuthTokenTtl() * 1000L;
					long userSessionTimeout = schedulerConfiguration.getUserSessionTimeout() * 1000L;

					// The absolute TTL applies only when expiration is not disabled and the TTL is
					// positive; a TTL of zero or less removes that limit.
					if (!schedulerConfiguration.getDisableAuthTokenExpiration() && schedulerConfiguration.getAuthTokenTtl() > 0) {
						boolean isExpired = (currentTime - createdDate) > tokenTimeToLive;
						if (isExpired) {
							expired = "(currentTime - createdDate) > tokenTimeToLive: (" + currentTime + " - " + createdDate + ") > " + tokenTimeToLive;
						} else {
							expired = null;
						}
					} else {
						expired = null;
					}

					// The idle check always runs and overwrites the TTL result when exceeded, so
					// the idle reason wins if both fail; e.g. lastAccessedDate 1,000,000, now
					// 1,900,001 and a 900 s timeout gives 900,001 > 900,000, so the token is
					// expired.
					boolean isExpired = (currentTime - lastAccessedDate) > userSessionTimeout;
					if (isExpired) {
						expired = "(currentTime - lastAccessedDate) > userSessionTimeout: (" + currentTime + " - " + lastAccessedDate + ") > " + userSessionTimeout;
					}
				}
			}
		} catch (Exception e) {
			// The method then returns whatever reason expired held when the exception was thrown.
			LOGGER.error("Could not determine if token is expired", e);
		}
		return expired;
	}

	/**
	 * Provides the future time of expiry.
	 *
	 * @return long epoch time of when this token expires
	 */
	public long getExpiryMillis(){
		SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance().getConfiguration();

		// Reports a single limit: with the TTL enabled the idle timeout is not added in, unlike
		// isTokenPastValidity, which checks both.
		if(bearerUser instanceof OidcJwtUser) {
			return ((OidcJwtUser) bearerUser).getExpirationEpoch();
		} else {
			// With token expiration enabled the expiry is 'createdDate plus Auth Token TTL',
			// otherwise it is 'lastAccessedDate plus user session timeout'.

			if (!schedulerConfiguration.getDisableAuthTokenExpiration() && schedulerConfiguration.getAuthTokenTtl() > 0) {
				// Example: createdDate 1,000,000 with a TTL of 60 s gives 1,060,000.
				return createdDate + schedulerConfiguration.getAuthTokenTtl() * 1000L;
			} else {
				return lastAccessedDate + schedulerConfiguration.getUserSessionTimeout() * 1000L;
			}
		}
	}

	/**
	 * Method that refreshes the BearerUser object.
	 *
	 * @return boolean success of refresh
	 */
	public boolean refreshUser() {
		SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance().getConfiguration();
		// Stays false if an exception is thrown, so a failed refresh reports failure.
		boolean refreshed = false;
		try {
			if (bearerUser instanceof ApiBearerUser || bearerUser instanceof ApiKeyUser || bearerUser instanceof OAuthBearerUser) {
				refreshed = true;
			} else if (DateTime.now(DateTimeZone.UTC).getMillis() - lastUserRefresh > schedulerConfiguration.getAuthRefresh() * 1000L) {
				refreshed = bearerUser.refresh();
				// Set whatever refresh returned, so a false result is not retried until the next
				// interval; if refresh throws, this line is skipped and the next call tries again.
				lastUserRefresh = DateTime.now(DateTimeZone.UTC).getMillis();
			} else {
				// Inside the interval, the last refresh is taken as still good.
				refreshed = true;
			}
		} catch (Exception e) {
			LOGGER.error("Failed to refresh user: " + bearerUser.getName(), e);
		}
		return refreshed;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUiToken() {
		return uiToken;
	}

	public void setUiToken(String uiToken) {
		this.uiToken = uiToken;
	}

	public BearerUser getBearerUser() {
		return bearerUser;
	}

	public void setBearerUser(BearerUser bearerUser) {
		this.bearerUser = bearerUser;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getLastAccessedDate() {
		return lastAccessedDate;
	}

	public void setLastAccessedDate(long lastAccessedDate) {
		this.lastAccessedDate = lastAccessedDate;
	}

	public long getLastUserRefresh() {
		return lastUserRefresh;
	}

	public void setLastUserRefresh(long lastUserRefresh) {
		this.lastUserRefresh = lastUserRefresh;
	}

	public Long getInvalidatedDate() {
		return invalidatedDate;
	}

	public void setInvalidatedDate(Long invalidatedDate) {
		this.invalidatedDate = invalidatedDate;
	}

	private String generateToken() {
		// Each call draws a new secret, so the UI token differs from the main token even though
		// both start with the same session id before the colon.
		return bearerUser.getSessionId() + ":" + SecurityUtils.getSecureRandomSecret();
	}
}
