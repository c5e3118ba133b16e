// Stand-in for the document engine API (a host program not available here): type nuix.SourceItem.
package nuix;

public interface SourceItem {
}
