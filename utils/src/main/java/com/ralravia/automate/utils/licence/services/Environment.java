/*
 * Enumerates four environment values, each overriding the single abstract toLocalizedString to
 * return a fixed label; POC's label is "PoC", not an upper-case name.
 */
package com.ralravia.automate.utils.licence.services;

public enum Environment
{
    PROD
    {
        public String toLocalizedString()
        {
            return "Prod";
        }
    },

    TEST
    {
        public String toLocalizedString()
        {
            return "Test";
        }
    },

    DEMO
    {
        public String toLocalizedString()
        {
            return "Demo";
        }
    },

    POC
    {
        public String toLocalizedString()
        {
            return "PoC";
        }
    };

    public abstract String toLocalizedString();
}
