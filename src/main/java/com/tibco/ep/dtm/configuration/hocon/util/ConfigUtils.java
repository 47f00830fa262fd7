/*
 * Parses HOCON text from a reader and resolves its substitutions in one step.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;

import java.io.Reader;

/**
 * HOCON parsing helpers.
 */
public final class ConfigUtils
{
    private ConfigUtils()
    {
    }

    /**
     * Parses and resolves HOCON text. The process environment is no source of substitution
     * values.
     *
     * @param reader the HOCON text
     * @param options the parse options
     * @return the resolved configuration
     */
    public static Config parseReader(Reader reader, ConfigParseOptions options)
    {
        // With the system environment turned off, a required ${...} that the text itself does not
        // define fails resolution instead of taking an environment variable's value.
        return ConfigFactory.parseReader(reader, options)
            .resolve(ConfigResolveOptions.defaults().setUseSystemEnvironment(false));
    }
}
