/*
 * Holds the problem messages a Validator built; hasErrors is true when the list has any entry, and
 * getFormattedProblems returns the very list the constructor received, not a copy.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;

/**
 * The problems that {@link Validator} found in configuration data.
 */
public class ValidationResult
{
    private final List<String> problems;

    ValidationResult(List<String> problems)
    {
        this.problems = problems;
    }

    /**
     * @return true when there is at least one problem
     */
    public boolean hasErrors()
    {
        return !problems.isEmpty();
    }

    /**
     * @return the problems, one each, each naming its key
     */
    public List<String> getFormattedProblems()
    {
        return problems;
    }
}
