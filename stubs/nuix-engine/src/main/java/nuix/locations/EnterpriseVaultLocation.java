// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

import org.joda.time.DateTime;

public interface EnterpriseVaultLocation {
    EnterpriseVaultLocation withArchive(String archive);
    EnterpriseVaultLocation withCustodian(String custodian);
    EnterpriseVaultLocation withDateRange(DateTime from, DateTime to);
    EnterpriseVaultLocation withKeywords(String keywords, String flag);
    EnterpriseVaultLocation withVault(String vault);
}
