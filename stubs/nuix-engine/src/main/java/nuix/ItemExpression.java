// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ItemExpression<T> {
    T evaluate(Item item);
}
