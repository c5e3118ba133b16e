/*
 * Mutable holder of five branding strings: paths for a logo image, a logo style, a header style
 * and a favicon, plus a title. No getter supplies a default, so a value that was never set reads
 * as null.
 */
package com.ralravia.automate.utils.api.internal.configuration;

public class BrandingConfiguration {
    private String logoImagePath;
    private String logoStylePath;
    private String headerStylePath;
    private String faviconPath;
    private String title;

    /**
     * The no-argument constructor leaves every field null; values are applied afterwards through
     * the setters.
     */
    public BrandingConfiguration() {}

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public String getLogoStylePath() {
        return logoStylePath;
    }

    public void setLogoStylePath(String logoStylePath) {
        this.logoStylePath = logoStylePath;
    }

    public String getHeaderStylePath() {
        return headerStylePath;
    }

    public void setHeaderStylePath(String headerStylePath) {
        this.headerStylePath = headerStylePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFaviconPath() {
        return faviconPath;
    }

    public void setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
    }
}
