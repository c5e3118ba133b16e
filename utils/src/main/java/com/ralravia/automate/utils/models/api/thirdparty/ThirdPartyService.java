/*
 * Abstract base for configurable third-party services, holding shared identity, enablement,
 * authentication and certificate-fingerprint settings plus per-user permissions from
 * UserPermissionModel. Subclasses supply the credential type, parameter name and type, allowed
 * authentication methods and display name, and may narrow the allowed scopes, add an OIDC type or
 * override normalize. Edits go through two methods that merge only non-null incoming values:
 * update copies ordinary settings and then calls normalize, while
 * updateUserCredentialSensitiveFields copies authentication settings and reports whether the
 * stored credential no longer matches. isValid checks create and edit requests and throws
 * BAD_REQUEST responses whose keys are built from the class name.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public abstract class ThirdPartyService extends UserPermissionModel
{
    @Schema(description = "ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "ID", example = "11111111-1111-1111-1111-111111111111")
    private String id2;

    @Schema(description = "Name", example = "3rd Service")
    private String name;

    @Schema(description = "Description", example = "Lorem Ipsum")
    private String description;

    @Schema(description = "Enabled", example = "True")
    private Boolean enabled;

    @Schema(description = "Available By Default", example = "False")
    private Boolean availableByDefault;

    @Schema(description = "Authentication Scope")
    private ThirdPartyAuthenticationScope authenticationScope;

    @Schema(description = "Authentication Method")
    private ThirdPartyAuthenticationMethod authenticationMethod;

    @Schema(description = "Authentication Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String authenticationServiceId;

    @Schema(description = "Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    private boolean readOnly;

    /**
     * Copied by reference in applyLimitedSettingsFrom, so a limited clone shares this credential
     * object with its source.
     */
    private ThirdPartyUserCredential userCredential;

    public abstract ThirdPartyUserCredential initializeDefaultUserCredential();

    public abstract String getDefaultParameterName();

    public abstract ParameterType getParameterType();

    public abstract List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods();

    /**
     * By default every scope is allowed; the list built from values() holds no null, so a null
     * scope never passes the contains check in isValid.
     */
    public List<ThirdPartyAuthenticationScope> getAllowedAuthenticationScopes()
    {
        return Arrays.asList( ThirdPartyAuthenticationScope.values() );
    }

    public AuthMethodType getOidcAuthMethodType()
    {
        return null;
    }

    public abstract String getPrintableServiceType();

    public void normalize()
    {

    }

    /**
     * Creates a new instance of the runtime subclass through its no-arg constructor and copies
     * only the limited settings into it. If the subclass has no accessible no-arg constructor or
     * construction throws, the exception is dropped and null is returned, so callers must handle
     * null.
     */
    public ThirdPartyService cloneLimited()
    {
        try
        {
            ThirdPartyService thirdPartyService = (ThirdPartyService) this.getClass().getDeclaredConstructor().newInstance();
            thirdPartyService.applyLimitedSettingsFrom( this );
            return thirdPartyService;
        }
        catch ( InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e )
        {

        }

        return null;
    }

    @Override
    public ThirdPartyService clone()
    {
        // After super.clone, the fingerprint set is replaced with a new HashSet, so adding or
        // removing fingerprints on the clone leaves this object's set alone. A null set here
        // becomes an empty set in the clone.
        ThirdPartyService clone = (ThirdPartyService) super.clone();
        clone.whitelistedCertFingerprints = new HashSet<>();
        if ( whitelistedCertFingerprints != null )
            clone.whitelistedCertFingerprints.addAll( whitelistedCertFingerprints );

        return clone;
    }

    public boolean isPlatformApplication()
    {
        return false;
    }

    public ApplicationFeatures getViewFeature()
    {
        return null;
    }

    public ApplicationFeatures getAddFeature()
    {
        return null;
    }

    public void isValid( boolean edit ) throws ResponseException
    {
        // On create the name is required and stored trimmed; on edit the name is not checked here.
        if ( !edit )
        {
            name = FormattingUtils.getNonEmptyTrimmedText( name );
            if ( name == null )
                throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "NameMissing" ), Response.Status.BAD_REQUEST ) );
        }

        // A null scope passes only on edit, where it keeps the stored scope; otherwise the scope
        // must be in getAllowedAuthenticationScopes. Example: a create request for an SmtpService
        // with scope USER fails with the key smtpServiceInvalidAuthenticationScope.
        if ( ( edit && authenticationScope == null ) || getAllowedAuthenticationScopes().contains( authenticationScope ) )
        {
            // Same null-on-edit rule for the method, checked against the subclass's allowed
            // methods.
            if ( ( edit && authenticationMethod == null ) || getAllowedAuthenticationMethods().contains( authenticationMethod ) )
            {
                // OIDC methods need an authentication service id, which is required on create,
                // checked on edit only when supplied, and stored trimmed.
                if ( usingOidcAuthenticationMethod() )
                {
                    if ( !edit || authenticationServiceId != null )
                    {
                        authenticationServiceId = FormattingUtils.getNonEmptyTrimmedText( authenticationServiceId );
                        if ( authenticationServiceId == null )
                            throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "AuthenticationServiceIdMissing" ), Response.Status.BAD_REQUEST ) );
                    }
                }
            }
            else
                throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "InvalidAuthenticationMethod" ), Response.Status.BAD_REQUEST ) );
        }
        else
            throw new ResponseException( ExceptionUtils.toResponse( getUiTranslationKey( "InvalidAuthenticationScope" ), Response.Status.BAD_REQUEST ) );
    }

    public void update( ThirdPartyService thirdPartyService )
    {
        // A null incoming value keeps the current one; name and description are trimmed before the
        // null check. The authentication method and service id are not changed here.
        String name = FormattingUtils.getTrimmedText( thirdPartyService.getName() );
        if ( name != null )
            setName( name );

        String description = FormattingUtils.getTrimmedText( thirdPartyService.getDescription() );
        if ( description != null )
            setDescription( description );

        if ( thirdPartyService.getEnabled() != null )
            setEnabled( thirdPartyService.getEnabled() );

        if ( thirdPartyService.getAvailableByDefault() != null )
            setAvailableByDefault( thirdPartyService.getAvailableByDefault() );

        if ( thirdPartyService.getAuthenticationScope() != null )
            setAuthenticationScope( thirdPartyService.getAuthenticationScope() );

        // A supplied set replaces the stored one as a whole after normalization; it is not merged
        // with the existing fingerprints.
        if ( thirdPartyService.getWhitelistedCertFingerprints() != null )
        {
            Set<String> whitelistedCerts = FormattingUtils.normalizeCertificateFingerprints(
                    thirdPartyService.getWhitelistedCertFingerprints() );

            // Make sure empty strings are not included in a list of whitelisted fingerprints
            whitelistedCerts.remove( "" );
            setWhitelistedCertFingerprints( whitelistedCerts );
        }

        // Runs after the base fields are merged; the base version does nothing and subclasses such
        // as SmtpService override it.
        normalize();
    }

    public boolean updateUserCredentialSensitiveFields( ThirdPartyService thirdPartyService )
    {
        boolean userCredentialStale = false;

        if ( thirdPartyService.getAuthenticationMethod() != null )
        {
            // Staleness starts as whether the method changed: stored USERNAME_PASSWORD with
            // incoming NONE gives true. A null incoming method keeps the stored one and leaves the
            // flag false.
            userCredentialStale = !thirdPartyService.getAuthenticationMethod().equals( authenticationMethod );
            setAuthenticationMethod( thirdPartyService.getAuthenticationMethod() );
        }

        if ( thirdPartyService.getAuthenticationServiceId() != null )
        {
            // The OR keeps an earlier true, so an unchanged service id cannot reset it.
            userCredentialStale = userCredentialStale ||
                    !thirdPartyService.getAuthenticationServiceId().equals( authenticationServiceId );
            setAuthenticationServiceId( thirdPartyService.getAuthenticationServiceId() );
        }

        return userCredentialStale;
    }

    public String getUiTranslationKey( String text )
    {
        // Lower-cases only the first letter of the runtime class's simple name and appends the
        // text, so SmtpService with NameMissing gives smtpServiceNameMissing; each subclass
        // therefore gets its own keys.
        String simpleName = getClass().getSimpleName();
        return simpleName.substring( 0, 1 ).toLowerCase() + simpleName.substring( 1 ) + text;
    }

    public boolean usingOidcAuthenticationMethod()
    {
        // Both OIDC variants count; a null method gives false.
        return authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE ||
                authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS;
    }

    public String getTranslationKey( String key )
    {
        // Keeps the simple name's case and adds a dot: SmtpService with Host gives
        // SmtpService.Host, unlike getUiTranslationKey.
        return getClass().getSimpleName() + "." + key;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled( Boolean enabled )
    {
        this.enabled = enabled;
    }

    public Boolean getAvailableByDefault()
    {
        return availableByDefault;
    }

    public void setAvailableByDefault( Boolean availableByDefault )
    {
        this.availableByDefault = availableByDefault;
    }

    public ThirdPartyAuthenticationScope getAuthenticationScope()
    {
        return authenticationScope;
    }

    public void setAuthenticationScope( ThirdPartyAuthenticationScope authenticationScope )
    {
        this.authenticationScope = authenticationScope;
    }

    public ThirdPartyAuthenticationMethod getAuthenticationMethod()
    {
        return authenticationMethod;
    }

    public void setAuthenticationMethod( ThirdPartyAuthenticationMethod authenticationMethod )
    {
        this.authenticationMethod = authenticationMethod;
    }

    public String getAuthenticationServiceId()
    {
        return authenticationServiceId;
    }

    public void setAuthenticationServiceId( String authenticationServiceId )
    {
        this.authenticationServiceId = authenticationServiceId;
    }

    public Set<String> getWhitelistedCertFingerprints()
    {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints( Set<String> whitelistedCertFingerprints )
    {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public ThirdPartyUserCredential getUserCredential()
    {
        return userCredential;
    }

    public void setUserCredential( ThirdPartyUserCredential userCredential )
    {
        this.userCredential = userCredential;
    }

    protected void applyLimitedSettingsFrom( ThirdPartyService source )
    {
        // Copies the identity, enablement and authentication fields plus the permissions from
        // cloneUserPermissions; fingerprints, readOnly, id2 and all subclass fields keep the
        // values of the new instance.
        id = source.id;
        name = source.name;
        description = source.description;
        enabled = source.enabled;
        availableByDefault = source.availableByDefault;
        authenticationScope = source.authenticationScope;
        authenticationMethod = source.authenticationMethod;
        authenticationServiceId = source.authenticationServiceId;
        this.userCredential = source.userCredential;

        setUserPermissions( source.cloneUserPermissions() );
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly( boolean readOnly )
    {
        this.readOnly = readOnly;
    }

}
