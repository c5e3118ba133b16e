package com.ralravia.automate.utils.responsecache;

import com.ralravia.automate.utils.api.internal.configuration.CacheConfiguration;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ResponseCacheTest {

    private static HttpServletRequest requestWithIfNoneMatch(String eTag) {
        return (HttpServletRequest) Proxy.newProxyInstance(ResponseCacheTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "If-None-Match".equals(args[0]) ? eTag : null);
    }

    @Test
    void notModifiedUntilKeyIsReset() throws CacheException {
        ResponseCache.initialize(new CacheConfiguration());
        ResponseCache cache = ResponseCache.getInstance();
        long lastModified = cache.getLastModified(CacheKey.CLIENTS, "");
        String eTag = lastModified + "-abcd";

        assertEquals(304, cache.getResponse(lastModified, requestWithIfNoneMatch(eTag), "abcd").getStatus());
        assertThrows(CacheKeyDifferentException.class, () -> cache.getResponse(lastModified, requestWithIfNoneMatch(eTag), "other"));

        cache.resetKeyId(CacheKey.CLIENTS, "");
        long changed = cache.getLastModified(CacheKey.CLIENTS, "");
        assertNotEquals(lastModified, changed);
        assertThrows(CacheKeyDifferentException.class, () -> cache.getResponse(changed, requestWithIfNoneMatch(eTag), "abcd"));
    }
}
