/*
 * Wraps a HashMap as a key-to-object store in which adding an existing key replaces its value and
 * looking up an absent key returns null.
 */
package com.mivetec.esframework.core.Basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class KeyedCache<TPKey, TObject> {
    private HashMap<TPKey, TObject> map = new HashMap<TPKey, TObject>();

    public int size() {
        return map.size();
    }

    public void add(TPKey key, TObject obj) {
        if (map.containsKey(key))
            map.remove(key);

        map.put(key, obj);
    }

    public void remove(TPKey id) {
        if (map.containsKey(id))
            map.remove(id);
    }

    public void clear() {
        map.clear();
    }

    public TObject get(TPKey id) {
        if (map.containsKey(id)) {
            return map.get(id);
        }
        return null;
    }

    public boolean containsKey(TPKey id) {
        return map.containsKey(id);
    }

    /**
     * Returns a new list, so callers can change it without touching the cache.
     */
    public List<TObject> getAll() {
        return new ArrayList<TObject>(map.values());
    }

    public List<TPKey> getKeyList() {
        return new ArrayList<TPKey>(map.keySet());
    }

    /**
     * Returns the backing map itself, so changes made through it change the cache.
     */
    public HashMap<TPKey, TObject> ToHashMap() {
        return map;
    }

}
