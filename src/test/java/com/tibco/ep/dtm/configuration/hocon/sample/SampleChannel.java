/*
 * Sample type in a package other than the parser's, used to check that export writes a non-public
 * enum's constant name.
 */
package com.tibco.ep.dtm.configuration.hocon.sample;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Test configuration type of an application's own package, with an enum that is not public.
 */
public class SampleChannel extends Configuration
{
    /**
     * Its getValue can't be called from the component's package.
     */
    enum Mode
    {
        SLOW, FAST;

        public String getValue()
        {
            // This would give "fast", but the export test expects FAST.
            return name().toLowerCase();
        }
    }

    Mode mode;
}
