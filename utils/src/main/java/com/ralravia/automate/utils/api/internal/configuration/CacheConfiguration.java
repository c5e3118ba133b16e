/*
 * Holds response cache settings: two maximum validity values, one global and one per response, and
 * a flag that turns response caching off.
 */
package com.ralravia.automate.utils.api.internal.configuration;

public class CacheConfiguration {

    /**
     * Both validity fields are primitive longs, so an unset value reads as 0 rather than null;
     * this class fixes no unit for them.
     */
    private long globalResponseCacheMaxValidity;
    private long responseCacheMaxValidity;
    private boolean disableResponseCache;

    public CacheConfiguration() {}

    public long getGlobalResponseCacheMaxValidity() {
        return globalResponseCacheMaxValidity;
    }

    public void setGlobalResponseCacheMaxValidity(long globalResponseCacheMaxValidity) {
        this.globalResponseCacheMaxValidity = globalResponseCacheMaxValidity;
    }

    public long getResponseCacheMaxValidity() {
        return responseCacheMaxValidity;
    }

    public void setResponseCacheMaxValidity(long responseCacheMaxValidity) {
        this.responseCacheMaxValidity = responseCacheMaxValidity;
    }

    public boolean getDisableResponseCache() {
        return disableResponseCache;
    }

    public void setDisableResponseCache(boolean disableResponseCache) {
        this.disableResponseCache = disableResponseCache;
    }
}
