/*
 * Bundles one third-party service with its id, a user credential, a status and a timestamped log,
 * as a plain data holder with getters and setters.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.TimestampedString;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

public class ThirdPartyDetails
{
    @Schema( description = "Third-Party Service ID" )
    private String id;

    @Schema( description = "Third-Party Service" )
    private ThirdPartyService service;

    /**
     * Held apart from the credential field inside ThirdPartyService; nothing in this class keeps
     * the two in step.
     */
    @Schema( description = "User Credential" )
    private ThirdPartyUserCredential userCredential;

    @Schema( description = "Status" )
    private Status status;

    @Schema( description = "Log" )
    private List<TimestampedString> log;

    /**
     * Leaves every field null; the id-only constructor sets just the id.
     */
    public ThirdPartyDetails()
    {

    }

    public ThirdPartyDetails( String id )
    {
        this.id = id;
    }

    /**
     * Delegates to the held service, so it throws NullPointerException if no service has been set.
     */
    public Set<Permission> getUserPermissions()
    {
        return service.getUserPermissions();
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public ThirdPartyService getService()
    {
        return service;
    }

    public void setService( ThirdPartyService service )
    {
        this.service = service;
    }

    public ThirdPartyUserCredential getUserCredential()
    {
        return userCredential;
    }

    public void setUserCredential( ThirdPartyUserCredential userCredential )
    {
        this.userCredential = userCredential;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus( Status status )
    {
        this.status = status;
    }

    public List<TimestampedString> getLog()
    {
        return log;
    }

    public void setLog( List<TimestampedString> log )
    {
        this.log = log;
    }
}
