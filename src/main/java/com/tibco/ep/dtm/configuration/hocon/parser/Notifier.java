package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.ConfigurationListener;

/**
 * Base class for configuration notifiers.
 *
 */
public abstract class Notifier extends ConfigurationListener {

    /**
     * Constructs a new Notifier.
     *
     * @param configurationType The configuration type.
     */
    public Notifier(String configurationType) {
        super(configurationType);
    }

    /**
     * Constructs a new Notifier.
     *
     * @param configurationType The configuration type this ConfigurationListener can process
     * @param activatedCatchup  The desired activated catchup behavior.
     */
    public Notifier(String configurationType,
                           ActivatedCatchup activatedCatchup) {
        // Both constructors only forward to ConfigurationListener. This class adds no state or
        // behavior of its own.
        super(configurationType, activatedCatchup);
    }

}
