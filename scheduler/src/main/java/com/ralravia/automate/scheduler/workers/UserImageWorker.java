/*
 * Returns profile image bytes for a username, cached in memory with an expiry time taken from the
 * configuration. A fetch happens only when the entry is missing or expired, the requesting user's
 * class is exactly OidcMicrosoftBearerUser, and the username looks like an email address. The
 * enabled Microsoft OIDC clients are tried in order and the first non-null image wins. A miss is
 * cached as null as well, so the clients are asked again only after that entry expires.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.cache.CachedObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserImageWorker
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserImageWorker.class);

    private SchedulerApplication schedulerApplication;
    private Map<String, CachedObject<byte[]>> userImageCache;
    private String emailPattern = "[^@]+@[^\\.]+\\..+";
    private Pattern regexPattern = Pattern.compile(emailPattern);

    public UserImageWorker(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        userImageCache = new ConcurrentHashMap<>();
    }

    /**
     * When no fetch happens, the cached entry is returned as it is, which can be an expired one,
     * or null if nothing was cached.
     */
    public byte[] getUserImage(BearerUser user, String username)
    {
        CachedObject<byte[]> cachedImage = userImageCache.get(username);
        boolean cacheExpired = false;
        if(cachedImage != null && DateTime.now(DateTimeZone.UTC).getMillis() > cachedImage.getExpirationMs()) {
            cacheExpired = true;
        }

        // equals on the class matches only that exact class and not its subclasses.
        if((cacheExpired || cachedImage == null) && user.getClass().equals(OidcMicrosoftBearerUser.class))
        {
            if(regexPattern.matcher(username).matches())
            {

                byte[] image = null;
                for(MicrosoftOidcUserServiceClient client:schedulerApplication.getUserServiceResource().getEnabledMicrosoftOidcClients())
                {
                    image = client.getMicrosoftUserImage(username);

                    if(image != null)
                    {
                        //If we got image from a client, stop and put it on cache
                        cachedImage = new CachedObject<>();
                        cachedImage.setObject(image);
                        cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getUserImageCacheKeepAlive());
                        break;
                    }
                }

                // Also reached when no clients are enabled; caching null keeps each request for
                // this username from calling the clients again until the entry expires.
                if(image == null)
                {
                    // If image remains null, set it to null and set cache age

                    cachedImage = new CachedObject<>();
                    cachedImage.setObject(null);
                    cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getUserImageCacheKeepAlive());
                }

                // Replaces any expired entry for this username.
                userImageCache.put(username, cachedImage);
            }
        }

        if(cachedImage != null) {
            return cachedImage.getObject();
        }

        return null;
    }
}
