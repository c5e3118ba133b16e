package com.ralravia.automate.utils.models.internal.vault;

import java.time.Instant;

/**
 * Base of the Vault objects: the matter they belong to (a matter's own id), their name and display
 * name, and a description.
 */
public class VaultObject
{
    /**
     * Set by the one-argument constructor or the setter. The no-argument constructor leaves every
     * field null.
     */
    private String matterId;
    private String name;
    private String displayName;
    private String description;

    public VaultObject() {}

    public VaultObject(final String matterId)
    {
        this.matterId = matterId;
    }

    /**
     * Converts an RFC 3339 UTC time such as "2022-01-01T11:00:00Z" to epoch milliseconds; null
     * gives null, and text that does not parse throws DateTimeParseException.
     */
    protected Long parseDateTime(final String dateTime)
    {
        if (dateTime != null)
        {
            // Fractional seconds are kept to the millisecond, so "2022-01-01T11:00:00.5Z" gives
            // 1641034800500. Digits below a millisecond are dropped.
            return Instant.parse(dateTime).toEpochMilli();
        }
        return null;
    }

    public String getMatterId()
    {
        return this.matterId;
    }

    public void setMatterId(final String matterId)
    {
        this.matterId = matterId;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }
}
