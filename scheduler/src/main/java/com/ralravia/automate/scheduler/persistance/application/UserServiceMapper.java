/*
 * Reads an authentication service row and upgrades older stored configuration in memory. It then
 * picks the concrete UserService class from the resolved type and decrypts that class's stored
 * secret. The config JSON is first parsed into a Gson JsonObject so legacy fields can be
 * rewritten, and only when a rewrite happened is that object reserialized and used in place of the
 * raw string. The type column, possibly changed by the migrations, decides the deserialization
 * target. The secret blocks then replace encrypted fields with plaintext, or with null on a blank
 * value or a decryption failure.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.JsonObject;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.ManagedUserService;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserServiceType;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UserServiceMapper implements RowMapper<UserService> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceMapper.class);

	@Override
	public UserService map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		String copyConfig = resultSet.getString("config");
		JsonObject userServiceObject = SerializationUtils.fromJson(copyConfig, JsonObject.class);

		// migrated records whether any legacy rewrite happened. It decides whether the rewritten
		// JSON or the original string is deserialized.
		boolean migrated = false;
		// A legacy single synchronizeObjects flag is split into synchronizeComputers and
		// synchronizeUsers, both taking its value. For example, synchronizeObjects:true becomes
		// synchronizeComputers:true and synchronizeUsers:true.
		if (userServiceObject.has("synchronizeObjects")) {
			boolean synchronizeValue = userServiceObject.get("synchronizeObjects").getAsBoolean();

			userServiceObject.remove("synchronizeObjects");
			userServiceObject.addProperty("synchronizeComputers", synchronizeValue);
			userServiceObject.addProperty("synchronizeUsers", synchronizeValue);

			migrated = true;
		}

		String id = resultSet.getString("id");
		// Legacy PURVIEW services are migrated to MICROSOFT
		String userServiceType = resultSet.getString("userServiceType");
		// The comparison ignores case, so lowercase purview is migrated too. Any other value must
		// match a UserServiceType constant name exactly, or valueOf throws.
		if(userServiceType.equalsIgnoreCase("PURVIEW")) {
			userServiceType = UserServiceType.MICROSOFT.toString();
			migrated = true;
		}
		UserServiceType type = UserServiceType.valueOf(userServiceType);

		// OIDC or Microsoft services whose JSON names a Microsoft OIDC variant are converted to
		// the MICROSOFT type, with oAuthVersion recording V1 for MICROSOFT and V2 for
		// MICROSOFT_V2. Other variants keep their type and JSON. For example, an OIDC row with
		// oidcUserServiceType MICROSOFT_V2 is deserialized as MicrosoftUserService, with
		// oAuthVersion taken from MicrosoftOAuthVersion.V2.
		if ((type == UserServiceType.OIDC || type == UserServiceType.MICROSOFT) && userServiceObject.has("oidcUserServiceType")) {
			String oidcType = userServiceObject.get("oidcUserServiceType").getAsString();

			if (oidcType != null) {
				// valueOf throws if the stored variant name is not an OidcUserServiceType
				// constant.
				OidcUserServiceType oidcUserServiceType = OidcUserServiceType.valueOf(oidcType);

				if (oidcUserServiceType == OidcUserServiceType.MICROSOFT || oidcUserServiceType == OidcUserServiceType.MICROSOFT_V2) {
					if (oidcUserServiceType == OidcUserServiceType.MICROSOFT) {
						userServiceObject.addProperty("oAuthVersion", MicrosoftOAuthVersion.V1.toString());
					} else {
						userServiceObject.addProperty("oAuthVersion", MicrosoftOAuthVersion.V2.toString());
					}

					type = UserServiceType.MICROSOFT;
					migrated = true;
				}
			}
		}

		// Reserializing only after a migration leaves unmigrated rows deserialized from their
		// exact stored text.
		if (migrated) {
			copyConfig = userServiceObject.toString();
		}

		Class<? extends UserService> userServiceClass = null;
		// Each type selects the class its JSON is deserialized into, so that class receives the
		// type-specific fields.
		switch (type) {
			case LDAP:
				userServiceClass = LdapUserService.class;
				break;
			case UMS:
				userServiceClass = UmsUserService.class;
				break;
			case OIDC:
				userServiceClass = OidcUserService.class;
				break;
			case MANAGED:
				userServiceClass = ManagedUserService.class;
				break;
			case MICROSOFT:
				userServiceClass = MicrosoftUserService.class;
				break;
			case RELATIVITY_IMPERSONATION:
				userServiceClass = RelativityUserImpersonationService.class;
				break;
		}

		UserService userService = SerializationUtils.fromJson(copyConfig, userServiceClass);

		// The id comes from the row and the type from the migration result, both overriding the
		// JSON. setDefaults runs after they are set and before any secret is decrypted.
		userService.setId(id);
		userService.setUserServiceType(type);
		userService.setDefaults();

		// These instanceof checks are separate ifs rather than else-ifs, so an object that is an
		// instance of more than one of these classes has each matching field decrypted. Every
		// block follows the same rule: null or blank ciphertext, or an IOException from the
		// encryptor, leaves the field null.
		if (userService instanceof OidcUserService) {
			OidcUserService oidcUserService = (OidcUserService) userService;
			String encryptedClientSecret = oidcUserService.getClientSecret();
			String clientSecret = null;
			if (encryptedClientSecret != null && !encryptedClientSecret.trim().equals("")) {
				try {
					clientSecret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedClientSecret);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt OIDC Authentication Service client secret for: " + userService.getName(), e);
				}
			}

			oidcUserService.setClientSecret(clientSecret);
		}
		if (userService instanceof RelativityUserImpersonationService) {
			RelativityUserImpersonationService relativityUserImpersonationService = (RelativityUserImpersonationService) userService;
			String encryptedSecret = relativityUserImpersonationService.getSecret();
			String clientSecret = null;
			if (encryptedSecret != null && !encryptedSecret.trim().equals("")) {
				try {
					clientSecret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedSecret);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt secret for: " + userService.getName(), e);
				}
			}

			relativityUserImpersonationService.setSecret(clientSecret);
		}
		// Microsoft services store their refresh token encrypted, and it is decrypted here under
		// the same null-on-failure rule.
		if (userService instanceof MicrosoftUserService) {
			MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
			String encryptedRefreshToken = microsoftUserService.getRefreshToken();
			String refreshToken = null;
			if (encryptedRefreshToken != null && !encryptedRefreshToken.trim().equals("")) {
				try {
					refreshToken = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedRefreshToken);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt Microsoft Authentication Service client secret for: " + userService.getName(), e);
				}
			}

			microsoftUserService.setRefreshToken(refreshToken);
		}
		if (userService instanceof UmsUserService) {
			UmsUserService umsUserService = (UmsUserService) userService;
			String encryptedServiceAccountPassword = umsUserService.getServiceAccountPassword();
			String serviceAccountPassword = null;
			if (encryptedServiceAccountPassword != null && !encryptedServiceAccountPassword.trim().equals("")) {
				try {
					serviceAccountPassword = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedServiceAccountPassword);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt Authentication Service serviceAccountPassword for: " + userService.getName(), e);
				}
			}

			umsUserService.setServiceAccountPassword(serviceAccountPassword);
		}
		if (userService instanceof LdapUserService) {
			LdapUserService ldapUserService = (LdapUserService) userService;
			String encryptedServiceAccountPassword = ldapUserService.getServiceAccountPassword();
			String serviceAccountPassword = null;
			if (encryptedServiceAccountPassword != null && !encryptedServiceAccountPassword.trim().equals("")) {
				try {
					serviceAccountPassword = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedServiceAccountPassword);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt Authentication Service serviceAccountPassword for: " + userService.getName(), e);
				}
			}

			ldapUserService.setServiceAccountPassword(serviceAccountPassword);
		}

		return userService;
	}
}
