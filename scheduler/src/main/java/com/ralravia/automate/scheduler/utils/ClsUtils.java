/*
 * Checks that a license source is a CLS source with a non-empty password and returns a localized
 * OK string when both hold. On failure it puts an error message on the source's status. When
 * events are requested, it also fires a NUIX_LICENSE_SOURCE_ERROR webhook event, but only if that
 * message differs from the one the status held before. Every failure leaves the method as an
 * AuthenticationException, and other exceptions are wrapped into one.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.exceptions.AuthenticationException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;

public final class ClsUtils
{

    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClsUtils.class);

    /**
     * Recieve a model of a nuix license source and return a string if the license is valid
     * otherwise the function throws an authentication exception
     *
     * @param nuixLicenseSource Model of Nuix license source
     * @param triggerEvents An indication whether to trigger events
     * @return String stating the model is valid
     * @throws Exception Exception
     */
    public static String testLicenceSource(NuixLicenseSourceModel nuixLicenseSource, boolean triggerEvents) throws Exception
    {

// Save the previous error message
        String previousErrorMessage = "";
        // Only an existing ERROR status counts as a previous message. Otherwise it stays empty, so
        // any non-empty new error counts as changed.
        if (nuixLicenseSource.getStatus() != null && nuixLicenseSource.getStatus().getCode() == State.ERROR) {
            previousErrorMessage = nuixLicenseSource.getStatus().getMessage();
        }

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting available licenses from " + nuixLicenseSource);
            }

            // A non-CLS type raises IllegalArgumentException, which the catch below turns into a
            // CannotConnectToCls status error and an AuthenticationException.
            if(nuixLicenseSource.getSourceType() != SourceType.CLS) {
                throw new IllegalArgumentException("Unexpected License Source type");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing client");
            }

            // A missing password and an empty one are treated alike. The error is set on the
            // status here because the catch block leaves the status of an AuthenticationException
            // untouched.
            if(nuixLicenseSource.getPassword() == null || nuixLicenseSource.getPassword().length() == 0 ) {
                nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                throw new AuthenticationException(iu.getString("LicenseUtils.ReenterPassword"));
            }

        } catch (Exception e) {
            if (!(e instanceof AuthenticationException)) {
                nuixLicenseSource.getStatus().setError(iu.getFormattedString("LicenseUtils.CannotConnectToCls",
                        FormattingUtils.getExceptionPrintableMessage(e)));
            }
            // Send the status message
            if (triggerEvents) {
                String currentErrorMessage = nuixLicenseSource.getStatus().getMessage();
                // Don't trigger the event if the error message is unchanged
                if (!currentErrorMessage.equals(previousErrorMessage)) {
                    // Comparing with the saved message suppresses repeat events. For example, a
                    // source already in ERROR with the re-enter-password message that still lacks
                    // a password fires nothing on its next test. The event payload is the source
                    // after permissions are applied for the system user, not the raw model.
                    NuixLicenseSource eventResult = SchedulerApplication.getInstance().getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), nuixLicenseSource);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ERROR, eventResult);
                }
            }
            // An AuthenticationException is rethrown as is and keeps its message. Anything else is
            // logged with its stack trace and wrapped with the same CannotConnectToCls text
            // already placed on the status.
            if (e instanceof AuthenticationException) {
                throw e;
            } else {
                LOGGER.error("Cannot connect to CLS license", e);
                throw new AuthenticationException(iu.getFormattedString("LicenseUtils.CannotConnectToCls",
                        FormattingUtils.getExceptionPrintableMessage(e)));
            }
        }
        return iu.getString("LicenseUtils.Ok");
    }
}
