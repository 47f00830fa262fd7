package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

/**
 * Engine affinity configuration listener that prevents activation and deactivation of configurations whose affinity
 * criteria name engines that are running and do not permit configuration processing.
 * 
 */
public class StartupOnlyProcessedConfigurationNotifier extends EngineAffinityConfigurationNotifier {
    /**
     * Constructor
     * 
     * @param configurationTypeName The configuration type this ConfigurationListener can process.
     */
    public StartupOnlyProcessedConfigurationNotifier(String configurationTypeName) {
        super(configurationTypeName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfigurationNotifier#auditActivate(com.kabira.platform.switchconfig
     * .Version)
     */
    @Override
    public void auditActivate(Version version)
    throws ConfigurationException
    {
        // The base audit runs first, so its checks can reject the version before the engine
        // permission check runs.
        super.auditActivate(version);
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(version);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfigurationNotifier#auditDeactivate(com.kabira.platform.switchconfig
     * .Version)
     */
    @Override
    public void auditDeactivate(Version version)
    throws ConfigurationException
    {
        super.auditDeactivate(version);
        // Deactivation is blocked by the same engine permission rule as activation.
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(version);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfigurationNotifier#auditReplace(com.kabira.platform.switchconfig
     * .Version, com.kabira.platform.switchconfig.Version)
     */
    @Override
    public void auditReplace(Version deactivating, Version activating)
    throws ConfigurationException
    {
        super.auditReplace(deactivating, activating);
        // Both versions are checked, deactivating first. A disallowed engine on either side vetoes
        // the replace, since it deactivates one version and activates the other.
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(deactivating);
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(activating);
    }
}
