/*
 * Credential subtype created by SmtpService; it adds no fields or methods of its own.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class SmtpUserCredential extends ThirdPartyUserCredential
{

}
