/*
 * Credential subclass that adds nothing to ThirdPartyUserCredential.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class DummyUserCredential extends ThirdPartyUserCredential {
}
