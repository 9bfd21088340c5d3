/*
 * Map whose plain Map view holds only the first value put for each key, while getAll returns every
 * value put for that key in insertion order. put records each value in listsByKey and valuesByKey
 * together. remove and clear drop entries from both, so the two maps keep the same keys. size,
 * keySet, entrySet and the other Map views all read valuesByKey.
 */
package app.text2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiValueMap extends TextMatcher implements Map {
    
    
    
    protected MultiValueMap(){
        
    }

    protected Map listsByKey = new HashMap();
    protected Map valuesByKey = new HashMap();

    public void clear() {
        listsByKey.clear();
        valuesByKey.clear();
    }

    public boolean containsKey(Object key) {
        return valuesByKey.containsKey(key);
    }

    public boolean containsValue(Object val) {
        return valuesByKey.containsValue(val);
    }

    public Set entrySet() {
        return valuesByKey.entrySet();
    }

    public Object get(Object key) {
        return valuesByKey.get(key);
    }

    public List getAll(Object key) {
        return (List) listsByKey.get(key);
    }

    public boolean isEmpty() {
        return valuesByKey.isEmpty();
    }

    public Set keySet() {
        return valuesByKey.keySet();
    }

    /**
     * Example: put(k, "a") stores "a" and returns the previous mapping, which is null. put(k, "b")
     * then appends to give the list [a, b], leaves get(k) as "a" and returns null.
     */
    public Object put(Object key, Object val) {
        List list = (List) listsByKey.get(key);
        Object previous = valuesByKey.get(key);

        if (list == null) {
            list = new ArrayList();
            listsByKey.put(key, list);
        }

        list.add(val);

        if (previous == null) {
            return valuesByKey.put(key, val);
        } else {
            return null;
        }
    }

    /**
     * Null values are skipped. Every other value goes through put, so a key already present keeps
     * its first value and only gains a list entry.
     */
    public void putAll(Map m) {
        Iterator i = m.keySet().iterator();

        while (i.hasNext()) {
            Object key = i.next();
            Object val = m.get(key);

            if (val != null) {
                put(key, val);
            }
        }

        // TODO: putAll doesn't correctly deal with adding the passed in
        // MultiValueMap's lists to the lists in this one
    }

    public Object remove(Object key) {
        listsByKey.remove(key);
        return valuesByKey.remove(key);
    }

    public int size() {
        return valuesByKey.size();
    }

    public Collection values() {
        return valuesByKey.values();
    }

    
    
}
