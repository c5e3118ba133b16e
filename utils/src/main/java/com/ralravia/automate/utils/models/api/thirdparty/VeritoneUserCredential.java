/*
 * Service-specific credential type with no fields beyond its parent.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class VeritoneUserCredential extends ThirdPartyUserCredential{
}
