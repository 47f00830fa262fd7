package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

/**
 * The outcome of a parse or an export.
 */
public enum Status
{
    /** The data was parsed or exported. */
    Success,
    /** The data is not valid configuration data. */
    Failure,
    /** A class, a substitution value or a map entry that the data names cannot be found. */
    ClassNotFound
}
