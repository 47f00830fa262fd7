package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

/**
 * The result of {@link Parser#exportData}.
 */
public class ExportResult
{
    /** The outcome. */
    public Status status;

    /** Why the export failed, or null. */
    public String errorReason;

    /** The HOCON text. */
    public String data;
}
