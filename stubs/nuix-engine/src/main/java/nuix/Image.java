// Stand-in for the document engine API (a host program not available here): type nuix.Image.
package nuix;

public interface Image {
}
