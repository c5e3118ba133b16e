// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

public interface FileNamingStrategy {
    String getFileNameSuffix();
    String getNamingType();
    String getSubFolder();
}
