// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

public class GlobalContainerFactory {
    public static GlobalContainer newContainer() {
        return null;
    }
}
