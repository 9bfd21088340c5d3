/*
 * A Map that remembers every value put under a key, while the standard Map view shows only the
 * first. valueLists holds each key's values in insertion order and firstValues holds the first
 * one; get, size, keySet, values and entrySet read only firstValues, while getAll returns the
 * stored list itself.
 */
package text.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiValueMap extends TextScanner implements Map {

	
	protected Map valueLists;
	protected Map firstValues;
	
	
	protected MultiValueMap () {
		
		super();
		valueLists = new HashMap ();
		firstValues = new HashMap ();
		
	}
	
	
	public void clear () {
		valueLists.clear(); firstValues.clear();
	}
	
	public boolean containsKey (Object inKey) {
		
		return firstValues.containsKey (inKey);
		
	}
	
	public boolean containsValue (Object inValue) {
		
		return firstValues.containsValue (inValue);
		
	}
	
	public Set entrySet () {
		
		return firstValues.entrySet ();
		
	}
	
	public Object get (Object inKey) {
		
		return firstValues.get (inKey);
		
	}
	
	public List getAll (Object inKey) {
		
		return (List) valueLists.get (inKey);
		
	}
	
	public boolean isEmpty () {
		
		return firstValues.isEmpty ();
		
	}
	
	public Set keySet () {
		
		return firstValues.keySet ();
		
	}
	
	/**
	 * Always returns null: the first value is stored only when none is recorded, and a null first
	 * value is replaced by the next put.
	 */
	public Object put (Object inKey, Object inValue) {
		
		List valueList = (List) valueLists.get (inKey);
		Object valueObj = firstValues.get (inKey);

		if (valueList == null) {
			valueList = new ArrayList ();
			valueLists.put (inKey, valueList);
		}
			
		valueList.add (inValue);
		
		if (valueObj == null) {
			return firstValues.put (inKey, inValue);
		}
		
		return null;
		
	}
	
	public void putAll (Map inMap) {
		
		Object key, value;
		
		for (Iterator it = inMap.keySet ().iterator (); it.hasNext ();) {
			key = it.next (); value = inMap.get (key);
			// Null values are skipped, so they never become a key's first value.
			if (value != null) put (key, value);
		}
		
	}
	
	public Object remove (Object inKey) {
		
		valueLists.remove (inKey);
		return firstValues.remove (inKey);
		
	}
	
	public int size () {
		
		return firstValues.size ();
		
	}
	
	public Collection values () {
		
		return firstValues.values ();
		
	}

}
