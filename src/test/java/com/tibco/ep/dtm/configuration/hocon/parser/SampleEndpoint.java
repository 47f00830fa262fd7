/*
 * Plain sample type with a host string and an int port.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

/**
 * Test configuration type: an endpoint, nested in {@link SampleServer} and held in its map.
 */
public class SampleEndpoint extends Configuration
{
    String host;
    int port;
}
