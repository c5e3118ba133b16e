// Stand-in for the document engine API (a host program not available here): type nuix.DetectedFace.
package nuix;

public interface DetectedFace {
}
