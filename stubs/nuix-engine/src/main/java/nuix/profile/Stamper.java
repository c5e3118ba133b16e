// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

public interface Stamper {
    String getCustomFontFamilyName();
    Integer getCustomFontSize();
    String getCustomText();
    String getMetadataIdentifier();
    String getType();
    boolean isCustomFontBold();
    boolean isCustomFontItalic();
    boolean isDefaultFont();
}
