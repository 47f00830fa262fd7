/*
 * Sample type whose primary field names a key of endpoints and resolves to that entry's object.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

/**
 * Test configuration type with engine affinity: a nested object, a map and a reference into it.
 */
public class SampleServer extends EngineAffinityConfiguration
{
    @Mandatory
    String name;
    SampleEndpoint admin;
    Map<SampleEndpoint> endpoints;
    @MapReference
    SampleEndpoint primary;
}
