package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.kabira.platform.switchconfig.Config;

/**
 * The result of {@link Parser#parse}.
 */
public class ParseResult
{
    /** The outcome. */
    public Status status;

    /** Why the parse failed, or null. */
    public String errorReason;

    /** The configuration name. */
    public String groupId;

    /** The configuration type. */
    public String groupKind;

    /** The configuration version. */
    public String versionId;

    /** The top-level configuration objects. */
    public Config[] configList;
}
