/*
 * Walks an engine's data area once, at construction, reading the name, type and version headers of
 * every .conf file at any depth. isEmpty and hasConfig then answer from that fixed set, so files
 * added later are not seen.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The configurations that come with an engine: the name, type and version headers of the HOCON
 * files (*.conf) under its data area.
 */
public class DefaultEngineAffinityInfo
{
    /**
     * Each entry is a List of name, type and version in that order; List equality compares
     * elements, so hasConfig can look up a fresh List.of, and the same header in two files is
     * stored once.
     */
    private final Set<List<String>> configurations = new HashSet<>();

    /**
     * @param engineDataArea the engine's data area
     * @throws IOException if the data area cannot be read
     */
    public DefaultEngineAffinityInfo(Path engineDataArea) throws IOException
    {
        BasicUtils.assertNotNull("engineDataArea", engineDataArea);
        // try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> files = Files.walk(engineDataArea))
        {
            for (Path file : files.filter(f -> f.toString().endsWith(".conf")).toList())
            {
                Config config = ConfigFactory.parseFile(file.toFile());
                // A .conf file lacking any of the three headers makes getString throw, which fails
                // the construction.
                configurations.add(List.of(config.getString("name"), config.getString("type"), config.getString("version")));
            }
        }
    }

    /**
     * @return true when no configuration comes with the engine
     */
    public boolean isEmpty()
    {
        return configurations.isEmpty();
    }

    /**
     * @param name the configuration name
     * @param type the configuration type
     * @param version the configuration version
     * @return true when a configuration with that name, type and version comes with the engine
     */
    public boolean hasConfig(String name, String type, String version)
    {
        // List.of rejects null elements, so any null argument throws NullPointerException.
        return configurations.contains(List.of(name, type, version));
    }
}
