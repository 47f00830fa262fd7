/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

/**
 * One version of a named configuration, with the configuration objects it holds.
 */
@Managed
public class Version
{
    /**
     * The states of a version.
     */
    public enum State
    {
        Inactive,
        Active
    }

    /** The configuration name. */
    public final String groupId;

    /** The configuration type. */
    public final String groupKindId;

    /** The version. */
    public final String versionId;

    /** The state, inactive until the runtime activates the version. */
    public State state = State.Inactive;

    private final Config[] configs;

    /**
     * Records a version in the store.
     *
     * @param groupId the configuration name
     * @param groupKindId the configuration type
     * @param versionId the version
     * @param configs the configuration objects it holds
     */
    public Version(String groupId, String groupKindId, String versionId, Config... configs)
    {
        this.groupId = groupId;
        this.groupKindId = groupKindId;
        this.versionId = versionId;
        this.configs = configs;
        ManagedObject.objectToReference(this);
    }

    /**
     * @return the configuration objects of this version
     */
    public Config[] getConfigs()
    {
        return configs;
    }
}
