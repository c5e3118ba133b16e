/*
 * Carries an OIDC error for display: a translation key, the values to substitute into the
 * translated text, and the exception behind it. Each constructor sets only the fields it takes and
 * leaves the others null, and every field can be replaced later through its setter.
 */
package com.ralravia.automate.utils.general;

import java.util.Map;

public class OidcErrorInfo
{
    private String translationKey;

    /**
     * Null unless it was passed to a constructor or set through setValues, so readers of getValues
     * must handle null.
     */
    private Map<String, String> values;

    private Exception oidcException;

    public OidcErrorInfo(String translationKey, Map<String, String> values, Exception oidcException) {
        this.translationKey = translationKey;
        this.values = values;
        this.oidcException = oidcException;
    }

    public OidcErrorInfo(String translationKey, Exception oidcException) {
        this.translationKey = translationKey;
        this.oidcException = oidcException;
    }

    public OidcErrorInfo(String translationKey, Map<String, String> values) {
        this.translationKey = translationKey;
        this.values = values;
    }

    public OidcErrorInfo(Exception oidcException) {
        this.oidcException = oidcException;
    }

    public OidcErrorInfo(String translationKey) {
        this.translationKey = translationKey;
    }

    public Exception getOidcException() {
        return oidcException;
    }

    public void setOidcException(Exception oidcException) {
        this.oidcException = oidcException;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public void setTranslationKey(String translationKey) {
        this.translationKey = translationKey;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
