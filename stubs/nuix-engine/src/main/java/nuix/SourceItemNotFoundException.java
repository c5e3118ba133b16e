// Stand-in for the document engine API (a host program not available here).
package nuix;

public class SourceItemNotFoundException extends Exception {
    public SourceItemNotFoundException(String message) {
        super(message);
    }
}
