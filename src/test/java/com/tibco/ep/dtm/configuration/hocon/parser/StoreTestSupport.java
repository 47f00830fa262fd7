/*
 * Base class of the parser tests: sets the engine and node name properties before each test and
 * deletes every stored object after it.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Sets the engine and node the runtime would set, and empties the store after each test.
 */
abstract class StoreTestSupport
{
    /** The configuration type of the sample classes: their package. */
    static final String TYPE = SampleServer.class.getPackage().getName();

    @BeforeEach
    void setEngine()
    {
        // engine-a is the value the tests' parser query looks up; node-a comes back through the
        // NODE_NAME substitution.
        System.setProperty("com.kabira.platform.engine.name", "engine-a");
        System.setProperty("com.kabira.platform.node.name", "node-a");
    }

    @AfterEach
    void clearStore()
    {
        // extent returns a list built before the loop starts, so deleting objects while iterating
        // leaves that list unchanged.
        for (Object object : ManagedObject.extent(Object.class))
        {
            ManagedObject.delete(object);
        }
    }
}
