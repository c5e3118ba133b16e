package com.ralravia.automate.utils.models.api.smtp;

/**
 * Carries only the initiator and service ids from the base class.
 */
public class SmtpServiceActionOptions extends SmtpOptions
{
    // There are no additional options for actions beyond those
    // in the base class
}
