// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

import java.util.Map;

public interface LocationFactory {
    AwsLocation makeAmazonS3Location();
    EnterpriseVaultLocation makeEnterpriseVaultLocation(String computer);
    ExchangeWSLocation makeExchangeServerLocation(String uri, String domain, String username, char[] password);
    Object makeLocation(Map<Object, Object> properties);
    MicrosoftGraphLocation makeMicrosoftGraphLocation(String tenantId, String clientId, String certificateStorePath, char[] certificateStorePassword, String username, char[] password);
    MicrosoftGraphLocation makeMicrosoftGraphLocation(String tenantId, String clientId, char[] clientSecret, String username, char[] password);
    OracleServerLocation makeOracleServerLocation(String driverType, String username, char[] password, String role, String database, String query);
    SharePointLocation makeSharePointLocation(String uri, String domain, String username, char[] password);
    SlackLocation makeSlackLocation(char[] code);
    SqlServerLocation makeSqlServerLocation(String computer, String instance, String domain, String username, char[] password);
    SshLocation makeSshLocation(String username, String computer, Integer port, String hostFingerprint);
    TwitterHistoricalLocation makeTwitterHistoricalLocation(String consumerKey, char[] consumerSecret, String accessToken, char[] accessTokenSecret);
}
