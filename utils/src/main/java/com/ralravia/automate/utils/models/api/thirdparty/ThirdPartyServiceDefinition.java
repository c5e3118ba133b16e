/*
 * Serializable summary of one third-party service entry: its type, configured service name,
 * display name, URL and configured and connected flags. The type-only constructor leaves the entry
 * unconfigured and without a name, while the two-argument constructor marks it configured and
 * picks a display name. The URL and the connected flag are set only through their setters.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import java.io.Serializable;

public class ThirdPartyServiceDefinition implements Serializable
{
    private ThirdPartyServiceType type;
    private String serviceName;
    private String name;
    private String url;
    private boolean configured;
    private boolean connected;

    public ThirdPartyServiceDefinition(ThirdPartyServiceType type)
    {
        this.type = type;
    }

    public ThirdPartyServiceDefinition(ThirdPartyServiceType type, String serviceName)
    {
        this.type = type;
        this.serviceName = serviceName;
        this.configured = true;

        // A null service name falls back to the type's name; for LINK_SERVICE that fallback is
        // itself null, because that type returns no name.
        if (serviceName != null)
            this.name = serviceName;
        else
            this.name = type.getName();
    }

    public void setDefaultName()
    {
        // Replaces any custom name with the type's name; throws NullPointerException if type is
        // null.
        this.name = this.type.getName();
    }

    public ThirdPartyServiceType getType()
    {
        return type;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isConfigured()
    {
        return configured;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setType(ThirdPartyServiceType type)
    {
        this.type = type;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setConfigured(boolean configured)
    {
        this.configured = configured;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }
}
