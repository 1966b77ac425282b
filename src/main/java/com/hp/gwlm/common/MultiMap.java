package com.hp.gwlm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MultiMap backed by a HashMap from each key to a list of values. The
 * advantage is that search and put times are in constant time.
 * 
 * When an entry is put into the multimap using the put method, it modifies the
 * object underneath it. If a put is never called, then the get method will
 * return an empty ArrayList instead of a null.
 * 
 * Caution: If you are using Iterator with this map, then please note the &quot;
 * rules &quot; of Iterator in order to avoid ConcurrentModificationException. A
 * simple form of usage of the iterator is
 * 
 * <code>
 * Map m;
 * Iterator itr = m.keySet().iterator();
 *
 * while(itr.hasNext()){
 * Object key = itr.next();
 *
 * // You can use m.get(key) and other methods only. Using m.remove() or
 * // m.put() is prohibited during the iteration.
 * // If you have to remove/put entries, collect them in another collection
 * // and operate on them after
 *
 * // This is fine
 * List l = m.get(key);
 * }</code>
 * 
 * The above is just a gist; the reader is expected to know about iterators
 * before using the MultiMap
 */
public class MultiMap {

    private Map map = null;

    public MultiMap() {
        map = new HashMap();
    }

    /**
     * @param key
     *            The key to use.
     * @param val
     *            the value.
     */
    public void put(Object key, Object val) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList());
        }
        List list = (List) map.get(key);
        list.add(val);
    }

    /**
     * @param key
     *            the key.
     * @param vals
     *            The vals array to put for the key
     */
    public void put(Object key, Object[] vals) {
        if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
                put(key, vals[i]);
            }
        }
    }

    /**
     * @param key
     *            The key to use to get the value.
     * @return the value
     */
    public List get(Object key) {
        List result = (List) map.get(key);
        if (result == null) {
            result = new ArrayList();
        }
        return result;
    }

    /**
     * Returns a cloned ArrayList. If the ArrayList for the specified key is
     * null, it returns an empty ArrayList
     */
    public List getCloned(Object key) {
        ArrayList al = (ArrayList) map.get(key);
        if (al != null) {
            return (ArrayList) al.clone();
        }
        return new ArrayList();
    }

    /**
     * @param key
     *            Remove value associated with this key.
     * @return Value associated with key removed.
     */
    public List remove(Object key) {
        return (List) map.remove(key);
    }

    /**
     * @return The number of keys in the MultiMap.
     */
    public int keySize() {
        return map.size();
    }

    /**
     * @param key
     *            The key to use to lookup values.
     * @return the number of values for this key in the MultiMap, zero is none,
     *         none found.
     */
    public int valueSize(Object key) {
        List list = (List) map.get(key);
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    /**
     * @param key
     *            The key to use to lookup values.
     * @return true if the key was found in the MultiMap, false otherwise.
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * @param key
     *            The key to use to lookup values.
     * @param val
     *            The value to search for.
     * @return true if the value was found for the given key, false otherwise.
     */
    public boolean containsValue(Object key, Object val) {
        List list = (List) map.get(key);
        if (list != null) {
            if (list.contains(val)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * @return A set of keys to use in iterating through this MultiMap.
     */
    public Set keySet() {
        return map.keySet();
    }

    /**
     * Returns a Set of the Map keys.
     * 
     * The key set is cloned before it is returned to the caller. This way any
     * modifications by iterator's are not reflected on the actual map.
     */
    public Set getClonedKeySet() {
        // Only a hasmap is allowed now.
        Map clone = (Map) ((HashMap) map).clone();
        return clone.keySet();

    }

    /**
     * @return A list of all the values in the MultiMap.
     */
    public List values() {
        List rval = new ArrayList();
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
            rval.addAll((List) map.get(iter.next()));
        }

        return rval;
    }

    /**
     * NOTE: You must pass in an array of the correct type.
     * 
     * It will return a list as an array of the correct type.
     * 
     * @param obj
     *            Zero length array of the values that are being returned.
     * @return A array of values
     */
    public Object[] arrayOfValues(Object[] obj) {
        return values().toArray(obj);
    }

    public void clear() {
        map.clear();
    }

}
