/*
 * A string-keyed map whose entries are stored as separate managed MapEntry objects instead of in
 * fields of this object. Each accessor hands this map to a static MapEntry query. Deleting the map
 * deletes its entries through the delete trigger. Two static finders scan every Map in the extent
 * under read locks.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;

import java.util.Set;

public class Map<T> extends Configuration implements DeleteTrigger {

	public Object get(String key) {
		return MapEntry.get(this, key);
	}

	public void put(String key, Object value) {
		// The old entry is removed first because getOrCreate returns any existing entry for the
		// same map and key untouched, so without this step the new value would be ignored.
		MapEntry.delete(this, key);
		MapEntry.getOrCreate(this, key, value);
	}

	// Removes all entries belonging to this map.
	@Override
	public void uponDelete() {
		MapEntry.deleteAll(this);
	}

	public void delete(String key) {
		MapEntry.delete(this,key);
	}

	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		return MapEntry.getEntrySet(this);
	}

	public Set<String> keySet() {
		return MapEntry.getKeySet(this);
	}

	public int size() {
		return MapEntry.getSize(this);
	}

	public static String findKey(Object value) {
		String key = null;
		// Values are compared with equals after every entry of a map is resolved, so this scan
		// deserializes each stored value of each map it visits.
		for (Map<?> map : ManagedObject.extent(Map.class, LockMode.READLOCK)) {
			for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
				if (entry.getValue() != null && entry.getValue().equals(value)) {
					key = entry.getKey();
					break;
				}
			}
		}
		return key;
	}

	public static Object findObject(String key, String mapClass) {
		Object obj = null;
		// A value matches only when its runtime class name equals mapClass exactly, so subclasses
		// do not match; the first qualifying map in extent iteration order wins.
		for (Map<?> map : ManagedObject.extent(Map.class, LockMode.READLOCK)) {
			Object o = map.get(key);
			if (o != null && o.getClass().getName().equals(mapClass)) {
				obj = o;
				break;
			}
		}
		return obj;
	}

	@Override
	public String toString() {
		return "ConfigurationMap " + entrySet().toString();
	}
}
