package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the configuration audit and reporting
 * functions and methods required for supporting the engine
 * affinity configuration.
 */
public class EngineAffinityConfigurationNotifier
    extends Notifier
{
    /**
     * Logger named after the runtime class
     */
    @ByReference
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * @param configurationTypeName the configuration type name
     */
    public EngineAffinityConfigurationNotifier(String configurationTypeName)
    {
        super(configurationTypeName);
    }

    @Override
    public void auditActivate(Version toActive)
        throws ConfigurationException 
    {
        // Activation fails if any affinity object in the version matches no installed engine.
        EngineAffinityConfiguration.checkValidAssociatedWithEngines(toActive);
    }

    @Override
    public void auditReplace(Version active, Version updatedVersion)
        throws ConfigurationException
    {
        // Only the incoming version is checked; the version being replaced is not.
        EngineAffinityConfiguration.checkValidAssociatedWithEngines(updatedVersion);
    }
    
    @Override
    public Logger getLogger()
    {
        // The logger is named after the runtime class, so subclasses log under their own name.
        return logger;
    }

    /**
     * Locate a configuration of a particular type and return it.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Configuration> T getInstanceFromVersion(Version version, Class<? extends T> wantClass)
    {
        // This returns the first match in getConfigs order, including subclasses of wantClass, or
        // null when nothing matches.
        for (Config config : version.getConfigs()) {
            if (wantClass.isInstance(config)) {
                return (T) config;
            }
        }
        return null;
    }
}
