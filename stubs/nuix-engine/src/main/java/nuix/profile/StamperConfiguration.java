// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

public interface StamperConfiguration {
    Stamper getFooterCentreStamper();
    Stamper getFooterLeftStamper();
    Stamper getFooterRightStamper();
    Stamper getHeaderCentreStamper();
    Stamper getHeaderLeftStamper();
    Stamper getHeaderRightStamper();
    boolean isIncreasePageSize();
    boolean isShowFooterLine();
    boolean isShowHeaderLine();
}
