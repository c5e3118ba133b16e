// Stand-in for the document engine API (a host program not available here): type nuix.MarkupSet.
package nuix;

public interface MarkupSet {
}
