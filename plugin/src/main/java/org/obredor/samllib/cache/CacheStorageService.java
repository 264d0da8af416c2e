/*
 * Keeps OpenSAML storage records in a concurrent in-memory map, keyed by context and key joined
 * with a colon, each record with an optional expiry in epoch milliseconds. Every read path goes
 * through live, so an expired record acts as absent even before reap removes it. create is the
 * atomic insert-if-absent that replay detection relies on. The update, version and context methods
 * are built on read, update and "context:" key prefixes.
 */
package org.obredor.samllib.cache;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obredor.shaded.net.shibboleth.utilities.java.support.collection.Pair;
import obredor.shaded.org.opensaml.storage.AbstractStorageService;
import obredor.shaded.org.opensaml.storage.StorageRecord;

/**
 * The storage behind the replay cache: records by context and key, with an expiry in epoch
 * milliseconds. This base keeps them in memory; a subclass may keep them elsewhere by overriding
 * create and read, which are all the replay cache uses.
 */
public class CacheStorageService extends AbstractStorageService {

    /**
     * Keys are "context:key" as built by getKey, and the context-wide methods select entries by
     * the "context:" prefix.
     */
    private final Map<String, StorageRecord<?>> records = new ConcurrentHashMap<>();

    public CacheStorageService() {
        setId(getClass().getName());
        // These three 255 limits are declared to the OpenSAML base for context, key and value
        // lengths.
        setContextSize(255);
        setKeySize(255);
        setValueSize(255);
    }

    protected String getKey(String context, String key) {
        return context + ":" + key;
    }

    /**
     * A record with a null expiry never expires. Otherwise it is live only while its expiry is
     * strictly later than now, so a record expiring at exactly now is dead.
     */
    private boolean live(StorageRecord<?> record) {
        return record != null && (record.getExpiration() == null || record.getExpiration() > System.currentTimeMillis());
    }

    @Override
    public boolean create(String context, String key, String value, Long expiration) throws IOException {
        String k = getKey(context, key);
        StorageRecord<String> fresh = new StorageRecord<>(value, expiration);
        // compute runs atomically per key, so of two concurrent creates for one ID only one
        // installs its record, and the identity comparison with fresh tells whether this call won.
        // Example: a first create stores the record and returns true. A repeat before the expiry
        // keeps the old record and returns false. After the expiry it replaces the old record and
        // returns true again.
        return records.compute(k, (x, old) -> live(old) ? old : fresh) == fresh;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> StorageRecord<T> read(String context, String key) throws IOException {
        StorageRecord<?> record = records.get(getKey(context, key));
        return live(record) ? (StorageRecord<T>) record : null;
    }

    @Override
    public <T> Pair<Long, StorageRecord<T>> read(String context, String key, long version) throws IOException {
        StorageRecord<T> record = read(context, key);
        // Reports the stored record's own version alongside it, or null paired with null when
        // there is no live record.
        return new Pair<>(record == null ? null : record.getVersion(), record);
    }

    @Override
    public boolean update(String context, String key, String value, Long expiration) throws IOException {
        String k = getKey(context, key);
        // Only a live record can be updated; an absent or expired one returns false and nothing is
        // stored.
        if (!live(records.get(k))) {
            return false;
        }
        records.put(k, new StorageRecord<>(value, expiration));
        return true;
    }

    @Override
    public Long updateWithVersion(long version, String context, String key, String value, Long expiration) throws IOException {
        // Returns the passed version plus one on success (3 gives 4), and null when update stores
        // nothing.
        return update(context, key, value, expiration) ? version + 1 : null;
    }

    @Override
    public boolean updateExpiration(String context, String key, Long expiration) throws IOException {
        StorageRecord<?> record = read(context, key);
        // Keeps the current value and swaps in only the new expiry.
        return record != null && update(context, key, record.getValue(), expiration);
    }

    @Override
    public boolean delete(String context, String key) throws IOException {
        return records.remove(getKey(context, key)) != null;
    }

    @Override
    public boolean deleteWithVersion(long version, String context, String key) throws IOException {
        return delete(context, key);
    }

    @Override
    public void reap(String context) throws IOException {
        // Removes only the expired records of this context; live ones stay.
        records.entrySet().removeIf(e -> e.getKey().startsWith(context + ":") && !live(e.getValue()));
    }

    @Override
    public void updateContextExpiration(String context, Long expiration) throws IOException {
        records.replaceAll((k, r) -> k.startsWith(context + ":") ? new StorageRecord<>(r.getValue(), expiration) : r);
    }

    @Override
    public void deleteContext(String context) throws IOException {
        records.keySet().removeIf(k -> k.startsWith(context + ":"));
    }
}
