// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

public interface AwsLocation {
    AwsLocation withAccess(String accessKey, char[] secretKey);
    AwsLocation withBucket(String bucket);
    AwsLocation withCredentialDiscovery();
    AwsLocation withEndpoint(String endpoint);
}
