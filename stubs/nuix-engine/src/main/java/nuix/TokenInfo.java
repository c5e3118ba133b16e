// Stand-in for the document engine API (a host program not available here): type nuix.TokenInfo.
package nuix;

public interface TokenInfo {
}
