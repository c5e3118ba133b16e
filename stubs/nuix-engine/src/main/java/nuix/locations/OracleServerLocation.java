// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

public interface OracleServerLocation {
    OracleServerLocation withMaxRows(Integer maxRows);
}
