package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.Config;

/**
 * The per-engine parser the runtime calls to load configuration data and to export it.
 */
@Managed
@Key(name = "ByEngineName", fields = {"engineName"}, unique = true)
public abstract class Parser
{
    /** The name of the engine this parser serves. */
    String engineName;

    /**
     * Parses HOCON configuration data into configuration objects.
     *
     * @param data the HOCON text
     * @param substitutions comma-delimited name=value substitution values
     * @param substitutiondata substitution values in properties format
     * @return the result
     */
    public abstract ParseResult parse(String data, String substitutions, String substitutiondata);

    /**
     * Exports configuration objects to HOCON.
     *
     * @param configList the configuration objects
     * @return the result
     */
    public abstract ExportResult exportData(Config[] configList);
}
