// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ProductionSetItem {
    DocumentNumber getDocumentNumber();
    Item getItem();
    String getProductionSetGuid();
}
