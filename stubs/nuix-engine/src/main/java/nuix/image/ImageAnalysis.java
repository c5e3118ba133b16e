// Stand-in for the document engine API (a host program not available here): type nuix.image.ImageAnalysis.
package nuix.image;

public interface ImageAnalysis {
}
