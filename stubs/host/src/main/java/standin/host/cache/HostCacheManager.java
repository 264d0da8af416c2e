/*
 * Keeps a concurrent map from cache name to an in-memory cache, so every request for a name
 * returns the cache object the first request created. Each cache stores values with their write
 * and access times in nanoseconds. It drops an expired entry when a read finds it, and it trims to
 * its entry limit after a put or a successful putIfAbsent.
 */
package standin.host.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;

/**
 * Stand-in host: caches in memory, one per name. A cache keeps its first settings: entries expire
 * after write or access as set, and past maxEntries the least recently written entries go.
 */
@Component
public class HostCacheManager implements CacheManager {
    private final Map<String, HostCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, new CacheSettingsBuilder().build());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name,
                n -> new HostCache<>(n, loader, settings == null ? new CacheSettingsBuilder().build() : settings));
    }

    /** One named cache. */
    private static final class HostCache<K, V> implements Cache<K, V> {
        private final String name;
        private final CacheLoader<K, V> loader;
        private final CacheSettings settings;
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

        HostCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.settings = settings;
        }

        private static final class Entry<V> {
            final V value;
            final long written;
            volatile long accessed;

            Entry(V value) {
                this.value = value;
                this.written = System.nanoTime();
                this.accessed = written;
            }
        }

        private boolean expired(Entry<V> entry, long now) {
            return settings.getExpireAfterWrite() != null && now - entry.written >= settings.getExpireAfterWrite() * 1_000_000L
                    || settings.getExpireAfterAccess() != null && now - entry.accessed >= settings.getExpireAfterAccess() * 1_000_000L;
        }

        private Entry<V> live(K key) {
            final Entry<V> entry = entries.get(key);
            if (entry != null && expired(entry, System.nanoTime())) {
                entries.remove(key, entry);
                return null;
            }
            return entry;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public V get(K key) {
            Entry<V> entry = live(key);
            if (entry == null && loader != null) {
                final V loaded = loader.load(key);
                if (loaded != null) {
                    put(key, loaded);
                }
                return loaded;
            }
            if (entry == null) {
                return null;
            }
            entry.accessed = System.nanoTime();
            return entry.value;
        }

        @Override
        public void put(K key, V value) {
            if (key == null || value == null) {
                throw new NullPointerException("Caches hold no null keys or values");
            }
            entries.put(key, new Entry<>(value));
            trimToMaxEntries();
        }

        /** Drops expired entries, then the oldest, while the cache holds more than its maximum. */
        private void trimToMaxEntries() {
            final Integer max = settings.getMaxEntries();
            if (max != null && entries.size() > max) {
                final long now = System.nanoTime();
                entries.entrySet().removeIf(e -> expired(e.getValue(), now));
                final java.util.List<Map.Entry<K, Entry<V>>> oldest = new ArrayList<>(entries.entrySet());
                oldest.sort(Comparator.comparingLong(e -> e.getValue().written));
                for (int i = 0; i < oldest.size() - max; i++) {
                    entries.remove(oldest.get(i).getKey(), oldest.get(i).getValue());
                }
            }
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public V putIfAbsent(K key, V value) {
            final Entry<V> fresh = new Entry<>(java.util.Objects.requireNonNull(value));
            final Entry<V> held = entries.compute(key, (k, e) -> e == null || expired(e, System.nanoTime()) ? fresh : e);
            if (held != fresh) {
                return held.value;
            }
            trimToMaxEntries();
            return null;
        }

        @Override
        public boolean remove(K key, V value) {
            final Entry<V> entry = live(key);
            return entry != null && entry.value.equals(value) && entries.remove(key, entry);
        }

        @Override
        public boolean replace(K key, V oldValue, V newValue) {
            final Entry<V> fresh = new Entry<>(java.util.Objects.requireNonNull(newValue));
            return entries.computeIfPresent(key, (k, e) -> e.value.equals(oldValue) ? fresh : e) == fresh;
        }

        @Override
        public void removeAll() {
            entries.clear();
        }

        @Override
        public boolean containsKey(K key) {
            return live(key) != null;
        }

        @Override
        public Collection<K> getKeys() {
            final long now = System.nanoTime();
            entries.entrySet().removeIf(e -> expired(e.getValue(), now));
            return new ArrayList<>(entries.keySet());
        }
    }
}
