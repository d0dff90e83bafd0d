/*
 * Stand-in for the host platform's application cache: one in-memory cache per name.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new IAppCache() {
            private final Map<String, Object> entries = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(entries.get(key));
            }

            @Override
            public void put(String key, Object value) {
                entries.put(key, value);
            }
        });
    }
}
