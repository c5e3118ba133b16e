/*
 * Default credential type created by InvestigateService; adds nothing to ThirdPartyUserCredential.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class JwtTokenUserCredential extends ThirdPartyUserCredential {

}
