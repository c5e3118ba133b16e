// Stand-in for the document engine API (a host program not available here): type nuix.Highlight.
package nuix;

public interface Highlight {
}
