package com.ralravia.automate.scheduler.security.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUser;
import com.ralravia.automate.scheduler.security.internal.Credential;
import com.ralravia.automate.scheduler.security.internal.InternalCredentialsConfiguration;

import io.dropwizard.auth.basic.BasicCredentials;

import java.util.List;

import org.junit.jupiter.api.Test;

class PasswordBasicAuthenticatorTest {

    @Test
    void internalCredentialSignsInWithItsScopeAndRefusesAWrongPassword() throws Exception {
        // One internal credential under the display name "Local", which the login names after the
        // '#'.
        Credential credential = new Credential();
        credential.setId("alice-id");
        credential.setUsername("alice");
        credential.setPassword("s3cret");
        InternalCredentialsConfiguration internal = new InternalCredentialsConfiguration();
        internal.setDisplayName("Local");
        internal.setCredentials(List.of(credential));
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setInternalCredentials(internal);
        // Built directly with a new SchedulerApplication and only the internal credentials set.
        PasswordBasicAuthenticator authenticator = new PasswordBasicAuthenticator(new SchedulerApplication(), configuration);

        // The login is typed as "Alice", but the returned name is the stored "alice".
        BasicAuthUser user = authenticator.authenticate(new BasicCredentials("Alice#Local", "s3cret")).orElseThrow();
        assertEquals("alice", user.getName());

        // A wrong password falls through to the UMS and LDAP services, of which there are none.
        assertFalse(authenticator.authenticate(new BasicCredentials("alice#Local", "wrong")).isPresent());
    }
}
