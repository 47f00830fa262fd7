/*
 * Persists one key/value pair of a Map as a managed object, indexed uniquely by map and key
 * ("ByKey") and non-uniquely by map ("ByMap"). A value is kept in one of three forms: an array of
 * managed objects as string references, a single managed object as a reference, or anything else
 * as Java-serialized bytes. Readers test the forms in that same order to rebuild the value. Each
 * static helper builds a new key query per call, and Map reaches its entries only through these
 * helpers.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Managed
@KeyList(keys = { @Key(fields = { "map", "key" }, name = "ByKey", unique = true),
		@Key(fields = "map", name = "ByMap", unique = false) })
class MapEntry {
	private static final Logger LOGGER = LoggerFactory.getLogger(MapEntry.class);
	private final Map<?> map;
	private final String key;
	// The constructor sets exactly one of objectReference, objectReferences and serializedValue,
	// and serializedValue can still be null when serialization fails.
	private String objectReference;
	private String[] objectReferences;
	private byte[] serializedValue;

	MapEntry(@KeyField(fieldName = "map") Map<?> map, @KeyField(fieldName = "key") String key, @KeyField(fieldName = "value") Object value) {
		this.map = map;
		this.key = key;

		// Only arrays whose component type is a managed class are stored by reference, so an
		// Object[] holding managed objects is serialized instead. A null value throws
		// NullPointerException here. For example, a two-element array of a managed type becomes
		// two references, and get later rebuilds it as a plain Object[2], not the original array
		// type.
		if (value.getClass().isArray() && ManagedObject.isManagedClass(value.getClass().getComponentType())) {
			Object[] array = (Object[]) value;
			objectReferences = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				objectReferences[i] = ManagedObject.objectToReference(array[i]);
			}
		} else if (ManagedObject.isManaged(value)) {
			objectReference = ManagedObject.objectToReference(value);
		} else {
			serializedValue = MapEntry.serialize(value);
		}
	}

	static Object get(Map<?> map, String key) {
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyFieldValueList.add("key", key);
		keyQuery.defineQuery(keyFieldValueList);
		// ByKey is unique, so at most one entry matches. Null is returned both for a missing key
		// and for a stored value whose serialization or deserialization failed.
		MapEntry entry = keyQuery.getSingleResult(LockMode.READLOCK);
		if (entry != null) {
			if (entry.objectReferences != null) {
				Object[] array = new Object[entry.objectReferences.length];
				for (int i = 0; i < entry.objectReferences.length; i++) {
					array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
				}
				return array;
			} else if (entry.objectReference != null) {
				return ManagedObject.referenceToObject(entry.objectReference);
			} else {
				return MapEntry.deserialize(entry.serializedValue);
			}
		}
		return null;
	}

	static void delete(Map<?> map, String key) {
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyFieldValueList.add("key", key);
		keyQuery.defineQuery(keyFieldValueList);
		MapEntry entry = keyQuery.getSingleResult(LockMode.READLOCK);
		// A missing key is a no-op.
		if (entry != null) {
			ManagedObject.delete(entry);
		}
	}

	static MapEntry getOrCreate(Map<?> map, String key, Object value) {
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyFieldValueList.add("key", key);
		keyQuery.defineQuery(keyFieldValueList);
		// The value travels in extras rather than in the key, so it reaches the constructor only
		// when no entry exists yet for this map and key.
		KeyFieldValueList extras = new KeyFieldValueList();
		extras.add("value", value);
		return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, extras);
	}

	static Set<java.util.Map.Entry<String, Object>> getEntrySet(Map<?> map) {
		HashMap<String, Object> tempMap = new HashMap<>();

		// Collect all entries of the given map, with their values resolved, into
		// tempMap.
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyQuery.defineQuery(keyFieldValueList);

		// Each value is resolved with the same three-way test as get, so this method and get must
		// be changed together if a storage form is added.
		for (MapEntry entry : keyQuery.getResults(LockMode.READLOCK)) {
			if (entry.objectReferences != null) {
				Object[] array = new Object[entry.objectReferences.length];
				for (int i = 0; i < entry.objectReferences.length; i++) {
					array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
				}
				tempMap.put(entry.key, array);
			} else if (entry.objectReference != null) {
				tempMap.put(entry.key, ManagedObject.referenceToObject(entry.objectReference));
			} else {
				tempMap.put(entry.key, MapEntry.deserialize(entry.serializedValue));
			}
		}
		// The set belongs to a fresh HashMap, so edits to it never reach the stored entries, and
		// each call re-reads and re-deserializes every value.
		return tempMap.entrySet();
	}

	static Set<String> getKeySet(Map<?> map) {
		HashMap<String, Object> tempMap = new HashMap<>();

		// Collect all entries of the given map, with their values resolved, into
		// tempMap.
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyQuery.defineQuery(keyFieldValueList);

		// Values are resolved as in getEntrySet, though only the keys of the detached HashMap are
		// returned.
		for (MapEntry entry : keyQuery.getResults(LockMode.READLOCK)) {
			if (entry.objectReferences != null) {
				Object[] array = new Object[entry.objectReferences.length];
				for (int i = 0; i < entry.objectReferences.length; i++) {
					array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
				}
				tempMap.put(entry.key, array);
			} else if (entry.objectReference != null) {
				tempMap.put(entry.key, ManagedObject.referenceToObject(entry.objectReference));
			} else {
				tempMap.put(entry.key, MapEntry.deserialize(entry.serializedValue));
			}
		}
		return tempMap.keySet();
	}

	static int getSize(Map<?> map) {
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyQuery.defineQuery(keyFieldValueList);
		// The count comes from the ByMap index without resolving any value.
		return keyQuery.cardinality();
	}

	static void deleteAll(Map<?> map){
		KeyManager<MapEntry> keyManager = new KeyManager<MapEntry>();
		KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("map", map);
		keyQuery.defineQuery(keyFieldValueList);
		// Map.uponDelete calls this, so the entries are removed together with their map.
		for(MapEntry entry: keyQuery.getResults(LockMode.READLOCK)) {
			ManagedObject.delete(entry);
		}
	}

	static byte[] serialize(Object value) {
		byte[] ser = null;
		try {
			// The 512-byte size only sets the first buffer allocation; ByteArrayOutputStream grows
			// beyond it as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(value);
			ser = bos.toByteArray();
			os.close();
		} catch (NotSerializableException e) {
			// After this warning null is returned, and the entry then stores no bytes, so get
			// yields null for that key. Other IOExceptions also return null, but without logging.
			LOGGER.warn("Cannot serialize type " + value.getClass().getName());
		} catch (IOException e) {
			// fail quietly
		}
		return ser;
	}

	static Object deserialize(byte[] bytes) {
		Object value = null;
		// Null bytes, left by a failed serialization, give null. An IOException is swallowed and a
		// ClassNotFoundException is logged, and both also give null.
		if (bytes != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				ObjectInputStream oInputStream = new ObjectInputStream(bis);
				value = oInputStream.readObject();
			} catch (IOException e) {
				// fail quietly
			} catch (ClassNotFoundException e) {
				LOGGER.warn("Cannot deserialize value");
			}
		}
		return value;
	}
}
