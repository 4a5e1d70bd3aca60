/*
 * Keeps an in-memory map from DataKey to DataItem, seeded from one JSON string in Storage and
 * written back as a whole. Writers go through update, which keeps an item of equal or higher
 * priority, notifies per-key listeners when enabled, and marks the registry dirty for persistent
 * items. collect then serializes the map with toJson and saves it only when dirty. Typed getters
 * read the map and fall back to a default or null when the key is missing or its type does not
 * match. increment does a read and an update under the write lock.
 */
package app.selvedex.repository;

import app.tracking.StringListener;

import data.DataItem;
import data.DataKey;
import data.ValueType;

import io.selvedex.sdk.component.AbxLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.Storage;

/**
 * 1. getter는 메모리의 캐시로 반환하고, 저장소 i/o는 collect() 호출 시에만 발생함.
 * 2. 다른 컴포넌트에서 동시에 접근하므로 update와 기본값을 받는 getter는 read/write lock을 수행함.
 */

public class DataRegistry {

    public final Storage store;
    public final StringListener logger;
    public final ReentrantReadWriteLock lock;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why update drops items with a null
     * key before putting them.
     */
    public ConcurrentHashMap<DataKey, DataItem> entries;
    /**
     * Plain HashMap of per-key callback lists, each called in the order its listeners were added;
     * update reads it under the write lock.
     */
    public HashMap<DataKey, List<DataChangeListener>> listeners;
    /**
     * Starts false, so update calls no listener until a caller sets it to true.
     */
    public boolean notifyEnabled = false;
    /**
     * Set by update for persistent items and cleared by collect; once true it stays true until the
     * next collect, even if later updates are not persistent.
     */
    public boolean dirty = false;

    public DataRegistry(Storage store, StringListener logger) {
        entries = new ConcurrentHashMap<>();
        this.store = store;
        this.logger = logger;
        listeners = new HashMap<>();
        lock = new ReentrantReadWriteLock();

        // 초기 데이터를 load한다.
        String json = store.getString("abx_data_registry_v1");
        // A null result means the key was never written to this store, and the registry then
        // starts empty.
        if (json == null) {
            logger.onAction("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            // load is final, so a subclass cannot override it while this constructor runs.
            load(json);
        }
    }

    // 마크된 녀석들 전체 저장함(전체 일괄)
    public void collect() {
        // Writes only after a persistent item was updated. dirty is cleared before serialization,
        // so an update made meanwhile is saved by the next collect; a failed one is not retried.
        if (dirty) {
            dirty = false;
            try {
                store.putString("abx_data_registry_v1", toJson());
            } catch (JSONException e) {
                logger.onAction("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
            }
        }
    }

    public void update(DataItem incoming) {
        lock.writeLock().lock();
        try {
            // A null key is rejected here because entries.put would throw on it.
            if (incoming == null || incoming.key == null) {
                return;
            }

            DataItem currentValue = entries.get(incoming.key);
            if(currentValue != null){
                // Equal priority replaces the stored item; only a strictly lower one is ignored.
                // For example, stored priority 5 and incoming 3 keeps the old item with no
                // callback and no dirty flag, while incoming 5 or 7 replaces it.
                if(incoming.priority < currentValue.priority){
                    return;
                }
            }
            entries.put(incoming.key, incoming);

            if (notifyEnabled) {
                List<DataChangeListener> callbacks = listeners.get(incoming.key);
                if (callbacks != null) {
                    for (DataChangeListener cb : callbacks) {
                        // Callbacks run while the write lock is held, so a callback that calls
                        // update re-enters the lock on the same thread, and other threads' locking
                        // getters wait until it returns.
                        cb.onChange(currentValue, incoming); // 변경 감지
                    }
                }
            }
            dirty |= incoming.persistent;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock and signals its two failure cases by exception: an absent key gives
     * MissingEntryException, and a non-BOOLEAN item gives TypeMismatchException.
     * Boolean.parseBoolean yields true only for "true" in any letter case.
     */
    public boolean getBoolean(DataKey key) throws DataItem.TypeMismatchException, MissingEntryException {
        if (entries.containsKey(key)) {
            DataItem item = entries.get(key);
            if (item.valueType == ValueType.BOOLEAN) {
                return Boolean.parseBoolean(item.value);
            }
            throw new DataItem.TypeMismatchException();
        }
        throw new MissingEntryException();
    }

    /**
     * Folds both exceptions of getBoolean into null, so null means either absent or not a boolean.
     */
    public @Nullable Boolean getBooleanOrNull(DataKey key) {
        try {
            return getBoolean(key);
        } catch (DataItem.TypeMismatchException | MissingEntryException ex) {
            return null;
        }
    }

    /**
     * Conversion is left to item.getInt; whatever it throws is logged with its stack trace and the
     * default is returned, since value is only overwritten after getInt succeeds.
     */
    public int getInt(DataKey key, int defaultValue) {
        lock.readLock().lock();
        int value = defaultValue;
        try {
            DataItem item = entries.get(key);
            if (item != null) {
                value = item.getInt();
            }
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        } finally {
            lock.readLock().unlock();
        }
        return value;
    }

    /**
     * Same pattern as getInt: a failure in item.getString is logged and leaves defaultValue.
     */
    public String getString(DataKey key, String defaultValue) {
        lock.readLock().lock();
        String value = defaultValue;
        try {
            DataItem item = entries.get(key);
            if (item != null) {
                value = item.getString();
            }
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        } finally {
            lock.readLock().unlock();
        }
        return value;
    }

    /**
     * A type other than BOOLEAN is turned into an exception so it takes the same log-and-default
     * path as any other failure.
     */
    public boolean getBooleanOr(DataKey key, boolean defaultValue) {
        lock.readLock().lock();
        boolean value = defaultValue;
        try {
            DataItem item = entries.get(key);
            if (item != null) {
                if (item.valueType == ValueType.BOOLEAN) {
                    value = Boolean.parseBoolean(item.value);
                } else {
                    throw new DataItem.TypeMismatchException();
                }
            }
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            value = defaultValue;
        } finally {
            lock.readLock().unlock();
        }
        return value;
    }

    public double getDoubleOr(DataKey key, double defaultValue) {
        lock.readLock().lock();
        double value = defaultValue;
        try {
            DataItem item = entries.get(key);
            if (item != null) {
                if (item.valueType == ValueType.DOUBLE) {
                    // A malformed or null value makes parseDouble throw, which also ends in the
                    // default.
                    value = Double.parseDouble(item.value);
                } else {
                    throw new DataItem.TypeMismatchException();
                }
            }
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            value = defaultValue;
        } finally {
            lock.readLock().unlock();
        }
        return value;
    }

    /**
     * This is the read step of increment, where it runs while the same thread holds the write
     * lock; ReentrantReadWriteLock lets the write-lock holder also take the read lock.
     */
    public long getLongOr(DataKey key, long defaultValue) {
        lock.readLock().lock();
        long value = defaultValue;
        try {
            DataItem item = entries.get(key);
            if (item != null) {
                value = item.getLong();
            }
        } catch (Exception ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            value = defaultValue;
        } finally {
            lock.readLock().unlock();
        }
        return value;
    }

    // 현재 값에 1을 더해 저장하고, 더한 값을 반환함
    public long increment(DataKey key) {
        // An absent key counts from 0, so the first call returns 1. The stored item uses priority
        // 5 and is persistent. If a stored item has a higher priority, it is kept, yet the
        // incremented number is still returned. The write lock makes the read and the store one step.
        lock.writeLock().lock();
        try {
            long next = getLongOr(key, 0) + 1;
            update(new DataItem(key, next, 5, DataRegistry.class.getName(), true));
            return next;
        } finally {
            lock.writeLock().unlock();
        }
    }

    // 데이터셋 변경에서 사용함...
    public void addListener(DataKey key, DataChangeListener listener) {
        if (!listeners.containsKey(key)) {
            // Arrays.asList alone is fixed-size, so it is wrapped in an ArrayList to let later add
            // calls succeed. The same listener added twice is called twice.
            listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
        } else {
            List<DataChangeListener> cb = listeners.get(key);
            if (cb != null) {
                cb.add(listener);
            }
        }
    }

    // JSON 로드
    public final void load(String json) {
        try {
            // Expects an object whose dataUnits array holds elements with key, priority and
            // is_persistence, plus optional src_value and provider. Items go straight into
            // entries, skipping the priority check, the listeners and the dirty flag.
            JSONObject root = new JSONObject(json);
            JSONArray dataUnits = root.getJSONArray("dataUnits");
            for (int i = 0; i < dataUnits.length(); i++) {
                JSONObject entry = dataUnits.getJSONObject(i);
                String source, provider;
                try {
                    source = entry.getString("src_value");
                    provider = entry.getString("provider");
                } catch (JSONException ex) {
                    // 둘 중 하나라도 없으면 둘 다 비워둠
                    source = null;
                    provider = null;
                }
                // A missing key, priority or is_persistence field jumps to the outer catch, so
                // elements before it stay loaded and the rest are skipped.
                entries.put(DataKey.fromValue(entry.getInt("key")), new DataItem(DataKey.fromValue(entry.getInt("key")),
                        source,
                        entry.getInt("priority"), provider, entry.getBoolean("is_persistence")));
            }
        } catch (Exception e) {
            // The whole input JSON goes into the failure log.
            logger.onFailure("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + json);
        }
    }

    // JSON 토스트링
    public final String toJson() throws JSONException {
        // Builds one array from every stored item's getJson. If a ConcurrentModificationException
        // arises while building it, root is returned without dataUnits, giving "{}".
        JSONObject root = new JSONObject();
        try {
            JSONArray dataUnits = new JSONArray();
            for (DataItem entry : entries.values()) {
                dataUnits.put(entry.getJson());
            }
            root.put("dataUnits", dataUnits);
        }catch (ConcurrentModificationException ex){
            AbxLog.d("DataRegistry.toJsonString exception: "+Arrays.toString(ex.getStackTrace()), true);
        }
        return root.toString();
    }

    /**
     * Thrown by getBoolean when the key has no entry.
     */
    public static class MissingEntryException extends Exception {
    }
}
