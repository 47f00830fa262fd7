/*
 * JUnit tests run against the managed-object store of StoreTestSupport. They cover the
 * configuration Map (lookup by key, by value and by type, replacement and deletion), deletion of a
 * configuration's nested objects, cardinality limits across active and incoming versions, and the
 * registry that tracks which keys refer to a named referenceable object.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The configuration map, nested-object deletion, cardinality and the object-reference registry.
 */
class ConfigurationTest extends StoreTestSupport
{
    @Test
    void configurationMapStoresFindsAndDeletesEntries()
    {
        Map<String> names = new Map<>();
        names.put("a", "one");
        names.put("b", "two");
        assertEquals("one", names.get("a"));
        assertEquals(2, names.size());
        assertEquals(Set.of("a", "b"), names.keySet());
        assertEquals(Set.of(java.util.Map.entry("a", "one"), java.util.Map.entry("b", "two")), names.entrySet());

        // delete removes only the entry for a; b and its value stay.
        names.delete("a");
        assertNull(names.get("a"));
        assertEquals(1, names.size());
        // Map.findKey is a static lookup from a stored value back to its key.
        assertEquals("b", Map.findKey("two"));
        // Putting an existing key replaces the value instead of adding a second entry, so the size
        // stays 1.
        names.put("b", "three");
        assertEquals("three", names.get("b"));
        assertEquals(1, names.size());

        SampleEndpoint endpoint = new SampleEndpoint();
        Map<SampleEndpoint> endpoints = new Map<>();
        endpoints.put("x", endpoint);
        // findObject matches both the key and the class name of the stored object, so asking for a
        // SampleServer under x gives null.
        assertSame(endpoint, Map.findObject("x", SampleEndpoint.class.getName()));
        assertNull(Map.findObject("x", SampleServer.class.getName()));
        assertEquals("x", Map.findKey(endpoint));

        // Deleting the names map deletes its own entry but leaves the entry in endpoints, and the
        // object it holds: one MapEntry remains.
        ManagedObject.delete(names);
        assertEquals(1, ManagedObject.extent(MapEntry.class).size());
        assertSame(endpoint, endpoints.get("x"));
    }

    @Test
    void deletingConfigurationDeletesNestedObjects()
    {
        SampleEndpoint endpoint = new SampleEndpoint();
        SampleEndpoint referenced = new SampleEndpoint();
        Map<SampleEndpoint> endpoints = new Map<>();
        endpoints.put("x", referenced);
        SampleServer server = new SampleServer();
        // The nested array mixes a managed object, a null, a plain String and a Map, and the test
        // expects deletion to skip the null and the String and delete the rest.
        server.m_nestedObjects = new Object[] { endpoint, null, "not managed", endpoints };

        ManagedObject.delete(server);
        // the map's entries go with it; the object an entry refers to is not nested
        assertEquals(List.of(referenced), ManagedObject.extent(Object.class));
    }

    @Test
    void checkCardinalityCountsActiveAndIncomingObjects() throws ConfigurationException
    {
        // The active first holds one endpoint, the inactive version is not counted, and incoming
        // adds one endpoint and a server, so two endpoints count in all.
        Version active = new Version("first", TYPE, "1", new SampleEndpoint());
        active.state = Version.State.Active;
        new Version("inactive", TYPE, "1", new SampleEndpoint());
        Version incoming = new Version("second", TYPE, "1", new SampleEndpoint(), new SampleServer());

        // A limit of 2 allows the two endpoints; a limit of 1 throws with a message naming the
        // active configuration "first".
        Configuration.checkCardinality(SampleEndpoint.class, 2, incoming, null);
        ConfigurationException e = assertThrows(ConfigurationException.class,
            () -> Configuration.checkCardinality(SampleEndpoint.class, 1, incoming, null));
        assertTrue(e.getMessage().contains("\"first\""), e.getMessage());
        // replacing the active configuration of the same name does not count it
        Configuration.checkCardinality(SampleEndpoint.class, 1, incoming, new Version("first", TYPE, "2"));
        // A limit of 0 with no incoming version is an argument error, not a
        // ConfigurationException.
        assertThrows(IllegalArgumentException.class, () -> Configuration.checkCardinality(SampleEndpoint.class, 0, null, null));
    }

    @Test
    void referenceRegistryTracksReferencesToNamedObjects() throws ConfigurationException
    {
        // Each registry is an anonymous subclass bound to one class; other is bound to
        // SampleServer and so does not see east.
        ConfigurationObjectReferenceRegistry registry = new ConfigurationObjectReferenceRegistry(SampleEndpoint.class)
        {
        };
        ConfigurationObjectReferenceRegistry other = new ConfigurationObjectReferenceRegistry(SampleServer.class)
        {
        };
        SampleEndpoint contents = new SampleEndpoint();
        contents.groupId = "owner";
        contents.versionId = "3";
        registry.createReferenceable("east", contents);
        // The owner description is built from the contents' groupId, TYPE and versionId.
        assertEquals("(owner, " + TYPE + ", 3)", registry.getReferenceable("east").getOwningConfigDesc());
        registry.checkIsReferenceable("east", "unused");
        ConfigurationException e = assertThrows(ConfigurationException.class,
            () -> other.checkIsReferenceable("east", "no endpoint {0}", "east"));
        assertEquals("no endpoint east", e.getMessage());

        Version referencing = new Version("clients", TYPE, "1");
        // k1 is tied to the referencing version; adding k1 again without a version does not list
        // it twice, and a reference to west, which has no referenceable, is not reported.
        registry.addReferenceFrom("k1", referencing, "east");
        registry.addReferenceFrom("k2", "east");
        registry.addReferenceFrom("k1", "east");
        registry.addReferenceFrom("k3", "west");
        assertEquals("(k1), (k2)", registry.getReferencesTo("east"));
        // Passing a version leaves out the references made from it, so only k2 remains.
        assertEquals("(k2)", registry.getReferencesTo("east", referencing));
        assertNull(registry.getReferencesTo("west"));

        registry.removeReferenceFrom("k2", "east");
        // Removing an unknown key such as k9 changes nothing.
        registry.removeReferenceFrom("k9", "east");
        assertEquals("(k1)", registry.getReferencesTo("east"));
        // With k2 gone and k1 excluded as coming from referencing, nothing is left, and the result
        // is null rather than an empty string.
        assertNull(registry.getReferencesTo("east", referencing));

        // After deletion the name is unknown and checks on it throw, createReferenceable(null) is
        // an argument error, no ConfigurationObjectReferences remain in the store, and a second
        // delete does not throw.
        registry.deleteReferenceable("east");
        assertNull(registry.getReferenceable("east"));
        assertThrows(ConfigurationException.class, () -> registry.checkIsReferenceable("east", "gone"));
        assertThrows(IllegalArgumentException.class, () -> registry.createReferenceable(null));
        assertFalse(ManagedObject.extent(ConfigurationObjectReferences.class).iterator().hasNext());
        assertDoesNotThrow(() -> registry.deleteReferenceable("east"));
    }
}
