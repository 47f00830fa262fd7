package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class of configuration types that cannot be activated or deactivated while an associated engine
 * disallows configuration processing.
 */
public abstract class StartupOnlyProcessedConfiguration extends EngineAffinityConfiguration
{
    /** logger */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(StartupOnlyProcessedConfiguration.class);
    
    /**
     * Allow or disallow currently executing startup configuration processing.
     * 
     * @param state the new state, true to allow false to disallow
     */
    public static void allowCurrentEngineStartupConfigurationProcessing(boolean state)
    {
        // Sets the flag on the shared status record, which the audit below reads through the
        // extent scan of all engines.
        final EngineConfigProcessingStatus statusObject = EngineConfigProcessingStatus.getOrCreate();
        DEBUG_LOGGER.debug("engine startup configuration processing permission for {} switching from {} to {}", statusObject.engineName, statusObject.configActivateDeactivateAllowed, state);
        statusObject.configActivateDeactivateAllowed = state;
    }
    
    /**
     * Check whether an engine specific configuration processing permission is enabled for the specified engine.
     * 
     * @param engineName the engines name
     * @return true if allowed
     */
    public static boolean isConfigurationProcessingAllowed(String engineName)
    {
        final EngineConfigProcessingStatus status = EngineConfigProcessingStatus.getOrCreate(engineName);
        return status.configActivateDeactivateAllowed;
    }
    
    /**
     * Check that the processing of the specified version is allowed by its affinity criteria.
     * 
     * @param version the version
     * @throws ConfigurationException if processing of a configuration in the version is not allowed
     */
    static void checkConfigurationProcessingAllowed(Version version)
    throws ConfigurationException
    {
        BasicUtils.assertNotNull("version", version);
        // Only configurations of this type are checked, and others in the version pass. The
        // version's group id, kind id and version id are passed as name, type and version.
        for(Config config: version.getConfigs())
        {
            if(StartupOnlyProcessedConfiguration.class.isInstance(config))
            {
                ((StartupOnlyProcessedConfiguration)config).checkConfigurationProcessingAllowed(version.groupId, version.groupKindId, version.versionId);
            }
        }
    }
    
    /**
     * Check that no engine associated with this configuration disallows configuration processing.
     * 
     * @param thisConfigName the name of this configuration
     * @param thisConfigType the type of this configuration
     * @param thisConfigVersion the version of this configuration
     * @throws ConfigurationException if the any of the managed objects processing that is requested is disallowed
     */
    private void checkConfigurationProcessingAllowed(String thisConfigName, String thisConfigType, String thisConfigVersion)
    throws ConfigurationException
    {
        // Collects every associated engine that disallows processing, so a single exception names
        // all of them instead of stopping at the first.
        StringBuilder lockedEngines = new StringBuilder();
        for(EngineConfigProcessingStatus status: ManagedObject.extent(EngineConfigProcessingStatus.class))
        {
            DEBUG_LOGGER.debug("checking engine startup configuration processing permission for {}, permission is {}", 
                    status.engineName, status.configActivateDeactivateAllowed);
            if(isAssociatedWithEngine(status.engineName, 
                    thisConfigName, 
                    thisConfigType, 
                    thisConfigVersion))
            {
                if(!status.configActivateDeactivateAllowed)
                {
                    DEBUG_LOGGER.debug("configuration ({}, {}, {}) associated with {} and processing is not allowed", 
                            thisConfigName, thisConfigType, thisConfigVersion, status.engineName);
                    // Each name is appended in quotes followed by a comma and a space.
                    lockedEngines.append('"').append(status.engineName).append("\", ");
                }
            }
        }
        // Any appended name makes the length exceed 2, and the trailing ", " is then cut. Example:
        // engines A and B give "A", "B".
        if(lockedEngines.length() > 2)
        {
            lockedEngines.setLength(lockedEngines.length() - 2);
            throw new ConfigurationException(
                    MessageFormat.format("configuration ({0}, {1}, {2}) specifies affinity with engines {3} that are " +
                            "running and do not permit configuration activation or deactivation", 
                            thisConfigName, thisConfigType, thisConfigVersion, lockedEngines));
        }
    }
}
