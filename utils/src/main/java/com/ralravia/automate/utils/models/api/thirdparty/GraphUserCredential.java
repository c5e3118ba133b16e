/*
 * Default credential type that GraphService creates; adds nothing to its base class.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class GraphUserCredential extends ThirdPartyUserCredential {

}
