/*
 * On its first read call this reader drains the wrapped reader completely, replaces each ${NAME}
 * that has a value in the Properties, and serves that read and every later one from the resulting
 * string. Substitution is plain text replacement, done before HOCON parsing sees the text.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads text with each ${NAME} whose NAME is a substitution variable replaced by its value. Any
 * other ${...} passes through unchanged for HOCON to resolve.
 */
public class SubstitutingReader extends Reader
{
    /**
     * Group 1 is everything between ${ and the first }, so ${PORT} yields PORT, while ${?PORT}
     * yields ?PORT and matches only a property of that exact name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Reader in;
    private final Properties variables;
    private final String description;
    private Reader substituted;

    /**
     * @param in the text to read
     * @param variables the substitution variables and their values
     * @param description what the text is, for messages
     */
    public SubstitutingReader(Reader in, Properties variables, String description)
    {
        BasicUtils.assertNotNull("in", in);
        BasicUtils.assertNotNull("variables", variables);
        this.in = in;
        this.variables = variables;
        this.description = description;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException
    {
        if (substituted == null)
        {
            // The whole input is read and substituted once; later calls continue from the same
            // StringReader.
            substituted = new StringReader(substitute(readAll()));
        }
        return substituted.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException
    {
        // Only the wrapped reader is closed; the substituted text is an in-memory string.
        in.close();
    }

    private String readAll() throws IOException
    {
        StringWriter text = new StringWriter();
        try
        {
            in.transferTo(text);
        }
        catch (IOException e)
        {
            // Wraps the failure with the description so the message says which text could not be
            // read, keeping the original exception as its cause.
            throw new IOException(MessageFormat.format("cannot read {0}: {1}", description, e.getMessage()), e);
        }
        return text.toString();
    }

    private String substitute(String text)
    {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            String value = variables.getProperty(matcher.group(1));
            // quoteReplacement keeps a value containing $ or \ from being taken as a group
            // reference, and an unknown name puts the whole match back. With PORT=8080, "port =
            // ${PORT}, ${HOME}" becomes "port = 8080, ${HOME}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
