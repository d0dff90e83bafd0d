/*
 * Stand-in for the host platform's login cache: keeps each entry in memory until its time to live
 * runs out.
 */
package kd.bos.login.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class LoginCacheService {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiresAt = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeToLive, TimeUnit unit) {
        values.put(key, value);
        expiresAt.put(key, System.currentTimeMillis() + unit.toMillis(timeToLive));
    }

    public String get(String key) {
        Long expiry = expiresAt.get(key);
        if (expiry != null && System.currentTimeMillis() >= expiry) {
            remove(key);
        }
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
        expiresAt.remove(key);
    }
}
