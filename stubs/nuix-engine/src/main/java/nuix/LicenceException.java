// Stand-in for the document engine API (a host program not available here).
package nuix;

public class LicenceException extends Exception {
    public LicenceException(String message) {
        super(message);
    }
}
