/*
 * Sample type checking the conversion of a date, an enum given by its value, a string array and a
 * char.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.Date;

/**
 * Test configuration type processed at startup only: a date, an enum, an array and a char.
 */
public class SampleClient extends StartupOnlyProcessedConfiguration
{
    /**
     * Exported and parsed by its value.
     */
    public enum Level
    {
        /**
         * These are written as low and high in HOCON, because the parser matches getValue.
         */
        LOW("low"), HIGH("high");

        private final String value;

        Level(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    Date started;
    Level level;
    String[] tags;
    char grade;
}
