/*
 * Checks the top-level shape of parsed HOCON configuration data. validate runs check on each
 * header key and then on the configuration key, collecting one message per problem instead of
 * stopping at the first, and wraps the list in a ValidationResult.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the header and the body of HOCON configuration data: name, version and type are
 * strings, and configuration is a non-empty object.
 */
public class Validator
{
    private static final String[] HEADER = { "name", "version", "type" };
    private static final String CONFIGURATION = "configuration";

    /**
     * @param config the parsed configuration data
     * @return the problems found
     */
    public ValidationResult validate(Config config)
    {
        BasicUtils.assertNotNull("config", config);
        List<String> problems = new ArrayList<>();
        for (String key : HEADER)
        {
            check(config, key, ConfigValueType.STRING, problems);
        }
        // The cast and the emptiness test run only when check has already confirmed an OBJECT
        // value, because && stops at false.
        if (check(config, CONFIGURATION, ConfigValueType.OBJECT, problems)
            && ((ConfigObject) config.getValue(CONFIGURATION)).isEmpty())
        {
            problems.add(MessageFormat.format("{0}: is empty", CONFIGURATION));
        }
        return new ValidationResult(problems);
    }

    /**
     * Adds at most one message per key and returns whether the key holds a value of the given
     * type. hasPath is false for a null value too, so name = null is reported as missing; a
     * numeric version gives "version: is NUMBER, not STRING".
     */
    private static boolean check(Config config, String key, ConfigValueType type, List<String> problems)
    {
        if (!config.hasPath(key))
        {
            problems.add(MessageFormat.format("{0}: is missing", key));
            return false;
        }
        ConfigValue value = config.getValue(key);
        if (value.valueType() != type)
        {
            problems.add(MessageFormat.format("{0}: is {1}, not {2}", key, value.valueType(), type));
            return false;
        }
        return true;
    }
}
