/*
 * Stand-in for an application's configuration type, used by the example start (NodeStart): it
 * is no part of the component.
 */
package example.service;

import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The web service of an engine, configured at startup only.
 */
public class WebService extends StartupOnlyProcessedConfiguration
{
    @Mandatory
    String host;
    int port;
    String[] paths;

    @Override
    public String toString()
    {
        return MessageFormat.format("WebService(host={0}, port={1,number,#}, paths={2})", host, port, Arrays.toString(paths));
    }
}
