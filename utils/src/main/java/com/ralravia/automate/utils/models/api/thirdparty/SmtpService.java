/*
 * Describes the settings of a mail-sending service on top of the generic third-party service
 * model: server host, port, TLS flag, sender address, retry settings and a usage counter, added to
 * the inherited name, scope and authentication fields. isValid, update and
 * updateUserCredentialSensitiveFields each call the superclass first and then handle the SMTP
 * fields. Host and port are validated, compared and normalized only when the authentication method
 * is not OIDC, while the sender address is required whatever the method. Host and port changes go
 * through the credential-sensitive update path, whereas TLS, sender and retry settings go through
 * the plain update.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailCounter;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

public class SmtpService extends ThirdPartyService
{
    @Schema( description = "SMTP Server Host", example = "mail.outlook.com" )
    private String host;

    @Schema( description = "SMTP Server Port", example = "587" )
    private Integer port;

    @Schema( description = "Is the SMTP Server Connection over TLS?", example = "true" )
    private Boolean tls;

    @Schema( description = "Email From", example = "jsmith@example.com" )
    private String from;

    @Schema( description = "Email Retry Interval (Hours)", example = "12" )
    private Integer emailRetryInterval;

    @Schema( description = "Email Max Retries", example = "12" )
    private Integer emailMaxAttempts;

    /**
     * Not touched by update, isValid or normalize; only its setter replaces it.
     */
    @Schema( description = "Consumption Tracking Epoch" )
    private SmtpEmailCounter emailCounter;

    /**
     * Marked transient, so serializers that honor the modifier leave it out; nothing here sets it
     * except its setter.
     */
    private transient long lastReattemptSeconds;

    @Override
    public void isValid( boolean edit ) throws ResponseException
    {
        super.isValid( edit );
        // Host and port are skipped entirely for OIDC methods; the method tested here has already
        // passed the scope and method checks in super.isValid.
        if ( !usingOidcAuthenticationMethod() )
        {
            // On create the host is required; on edit it is checked only if supplied, so a null
            // host in an edit request keeps the stored one. The trimmed value is written back to
            // the field.
            if ( !edit || host != null )
            {
                host = FormattingUtils.getNonEmptyTrimmedText( host );
                if ( host == null )
                    throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "HostMissing" ), Response.Status.BAD_REQUEST ) );
            }
            // On create the port must be present and not negative; on edit a null port is skipped
            // but a supplied one must still be at least 0. For example, an edit with port -1 fails
            // with the PortMissing key, and an edit with a null port passes.
            if ( ( !edit || port != null ) && ( port == null || port < 0 ) )
                throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "PortMissing" ), Response.Status.BAD_REQUEST ) );
        }

        // The sender address is checked whatever the authentication method, under the same
        // create/edit rule as the host, and is stored trimmed.
        if ( !edit || from != null )
        {
            from = FormattingUtils.getNonEmptyTrimmedText( from );
            if ( from == null )
                throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "FromMissing" ), Response.Status.BAD_REQUEST ) );
        }
    }

    @Override
    public void update( ThirdPartyService thirdPartyService )
    {
        super.update( thirdPartyService );
        // The cast assumes the incoming object is an SmtpService; any other subclass throws
        // ClassCastException.
        SmtpService smtpService = (SmtpService) thirdPartyService;
        // A null incoming field means no change. Host and port are not copied here;
        // updateUserCredentialSensitiveFields handles them.
        if ( smtpService.getTls() != null )
            setTls( smtpService.getTls() );
        if ( smtpService.getFrom() != null )
            setFrom( smtpService.getFrom() );
        if ( smtpService.getEmailRetryInterval() != null )
            setEmailRetryInterval( smtpService.getEmailRetryInterval() );
        if ( smtpService.getEmailMaxAttempts() != null )
            setEmailMaxAttempts( smtpService.getEmailMaxAttempts() );
    }

    @Override
    public boolean updateUserCredentialSensitiveFields( ThirdPartyService thirdPartyService )
    {
        // super runs first and stores the incoming authentication method, so the OIDC check below
        // already sees the new method.
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields( thirdPartyService );
        SmtpService smtpService = (SmtpService) thirdPartyService;
        if ( !usingOidcAuthenticationMethod() )
        {
            if ( smtpService.getHost() != null )
            {
                // A host or port that differs from the stored one marks the credential stale, and
                // the incoming value is then stored. Example: stored port 587 and incoming 465
                // give true; an incoming null leaves both the value and the flag alone.
                userCredentialStale = userCredentialStale || !smtpService.getHost().equals( host );
                setHost( smtpService.getHost() );
            }

            if ( smtpService.getPort() != null )
            {
                userCredentialStale = userCredentialStale || !smtpService.getPort().equals( port );
                setPort( smtpService.getPort() );
            }
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential()
    {
        // Returns a new SmtpUserCredential on every call.
        return new SmtpUserCredential();
    }

    @Override
    public String getDefaultParameterName()
    {
        return "{smtp_service_id}";
    }

    @Override
    public ParameterType getParameterType()
    {
        return ParameterType.SMTP_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationScope> getAllowedAuthenticationScopes()
    {
        // Only SERVICE is allowed, so base isValid rejects USER, and a null scope on create, with
        // the InvalidAuthenticationScope key.
        return Collections.singletonList( ThirdPartyAuthenticationScope.SERVICE );
    }

    @Override
    public AuthMethodType getOidcAuthMethodType()
    {
        // Overrides the base null with a fixed OIDC auth method type.
        return AuthMethodType.OIDC_MICROSOFT;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods()
    {
        // Base isValid accepts only these three methods for SMTP; any other enum value fails with
        // InvalidAuthenticationMethod.
        return Arrays.asList( ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE,
                ThirdPartyAuthenticationMethod.USERNAME_PASSWORD,
                ThirdPartyAuthenticationMethod.NONE );
    }

    @Override
    public void normalize()
    {
        if ( !usingOidcAuthenticationMethod() )
        {
            // The host is trimmed and then replaced by the result of
            // FormattingUtils.getHostnameFromUrl; if that throws URISyntaxException, the trimmed
            // text is kept. OIDC services leave the host untouched.
            host = FormattingUtils.getTrimmedText( host );

            if ( host != null )
            {
                try
                {
                    host = FormattingUtils.getHostnameFromUrl( host );
                }
                catch ( URISyntaxException e )
                {
                    // Use the value as is
                }
            }
        }
    }

    @Override
    public String getPrintableServiceType()
    {
        return "SMTP Service";
    }

    public String getHost()
    {
        return host;
    }

    public Integer getPort()
    {
        return port;
    }

    public Boolean getTls()
    {
        return tls;
    }

    public String getFrom()
    {
        return from;
    }

    public Integer getEmailRetryInterval()
    {
        return emailRetryInterval;
    }

    public Integer getEmailMaxAttempts()
    {
        return emailMaxAttempts;
    }

    public SmtpEmailCounter getEmailCounter()
    {
        return emailCounter;
    }

    public long getLastReattemptSeconds()
    {
        return lastReattemptSeconds;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    public void setPort( Integer port )
    {
        this.port = port;
    }

    public void setTls( Boolean tls )
    {
        this.tls = tls;
    }

    public void setFrom( String from )
    {
        this.from = from;
    }

    public void setEmailRetryInterval( Integer emailRetryInterval )
    {
        this.emailRetryInterval = emailRetryInterval;
    }

    public void setEmailMaxAttempts( Integer emailMaxAttempts )
    {
        this.emailMaxAttempts = emailMaxAttempts;
    }

    public void setEmailCounter( SmtpEmailCounter emailCounter )
    {
        this.emailCounter = emailCounter;
    }

    public void setLastReattemptSeconds( long lastReattemptSeconds )
    {
        this.lastReattemptSeconds = lastReattemptSeconds;
    }
}
