/*
 * Object kinds of the SMTP service; the email counter is the only one.
 */
package com.ralravia.automate.utils.models.api.smtp;

public enum SmtpServiceObjectType
{
    EMAIL_COUNTER
}
