/*
 * Default credential type that GenAiService creates; adds nothing to ThirdPartyUserCredential.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class GenAiUserCredential extends ThirdPartyUserCredential {

}
