package com.ralravia.automate.dropwizard.utils.security.bearer;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BearerUserTest {

    private static final Identifier AUTHENTICATED_USER = new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.AUTHENTICATED_USER);

    @Test
    void signedInUserIsItsIdentifierAndAnyAuthenticatedUser() {
        Identifier identifier = new Identifier(IdentifierType.UMS_USERNAME, "jane");
        BearerUser user = new BearerUser(identifier) {
            @Override
            public void invalidate() {
            }

            @Override
            public boolean refresh() {
                return true;
            }
        };

        assertEquals("jane", user.getName());
        Set<Identifier> identifiers = user.getIdentifiers();
        assertTrue(identifiers.contains(identifier));
        assertTrue(identifiers.contains(AUTHENTICATED_USER));
    }

    @Test
    void apiUserIsOnlyTheApiUser() {
        Set<Identifier> identifiers = new ApiBearerUser().getIdentifiers();
        assertTrue(identifiers.contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)));
        assertFalse(identifiers.contains(AUTHENTICATED_USER));
    }
}
