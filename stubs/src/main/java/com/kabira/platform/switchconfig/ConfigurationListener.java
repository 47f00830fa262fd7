/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.switchconfig;

import org.slf4j.Logger;

/**
 * Audits the versions of one configuration type before the runtime changes their state.
 */
public abstract class ConfigurationListener
{
    /**
     * How a listener created after activation catches up; no value is used here.
     */
    public enum ActivatedCatchup
    {
    }

    /**
     * @param configurationType the configuration type the listener audits
     */
    public ConfigurationListener(String configurationType)
    {
    }

    /**
     * @param configurationType the configuration type the listener audits
     * @param activatedCatchup the catch-up behaviour
     */
    public ConfigurationListener(String configurationType, ActivatedCatchup activatedCatchup)
    {
    }

    /**
     * @param version the version to be activated
     * @throws ConfigurationException to refuse the activation
     */
    public void auditActivate(Version version) throws ConfigurationException
    {
    }

    /**
     * @param version the version to be deactivated
     * @throws ConfigurationException to refuse the deactivation
     */
    public void auditDeactivate(Version version) throws ConfigurationException
    {
    }

    /**
     * @param deactivating the active version to be replaced
     * @param activating the version replacing it
     * @throws ConfigurationException to refuse the replace
     */
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
    }

    /**
     * @return the listener's logger
     */
    public abstract Logger getLogger();
}
