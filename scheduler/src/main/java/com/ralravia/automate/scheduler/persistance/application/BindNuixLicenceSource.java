/*
 * Binds a NuixLicenseSourceModel argument to one named parameter per field, encrypting the
 * password first and storing the certificate fingerprint list as JSON. Encryption uses the
 * encryptor of the running SchedulerApplication instance; no JSON blob of leftover fields is
 * written, so a field not bound here is not stored by this statement.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindNuixLicenceSource.LicenceSourceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNuixLicenceSource {
	public static class LicenceSourceBinder implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceSourceBinder.class);
		
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation,
				Class<?> sqlObjectType, Method method, Parameter param,
				int index,
				Type paramType) {
			return (query, value) -> {
				// A null argument passes the cast and then throws NullPointerException at the
				// first getter.
				NuixLicenseSourceModel arg = (NuixLicenseSourceModel) value;
				
				query.bind("id", arg.getId());
				query.bind("name", arg.getName());
				query.bind("description", arg.getDescription());
				query.bind("sourceType", arg.getSourceType());
				query.bind("relayType", arg.getRelayType());
				query.bind("serverName", arg.getServerName());
				query.bind("serverPort", arg.getServerPort());
				query.bind("username", arg.getUsername());
				
				try {
					// encrypt runs before bind, so when it throws IOException nothing has been
					// bound yet and the catch binds password exactly once; on failure an empty
					// string is stored in place of the clear text.
					query.bind("password", SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getPassword()));
				} catch (IOException e) {
					//store an empty password as a fallback
					query.bind("password", "");
				}
				
				query.bind("filter", arg.getFilter());
				query.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getWhitelistedCertFingerprints()));
			};
		}

	}
}
