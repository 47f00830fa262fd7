/*
 * JUnit tests of which engines a configuration object is tied to: by regular-expression patterns
 * in associatedWithEngines or, when that array is null, by the .conf files under the install
 * directory's engine data areas. They also drive the notifiers' activate, deactivate and replace
 * audits against installed EngineRecords, and switch startup-only processing for the current
 * engine on and off.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Engine affinity by pattern and by default, its audits, and startup-only processing.
 */
class EngineAffinityTest extends StoreTestSupport
{
    /**
     * System property holding the node install directory; the default-affinity test points it at a
     * temporary directory.
     */
    private static final String INSTALL_DIRECTORY = "com.tibco.ep.dtm.nodeInstallDirectory";

    /**
     * Cleared after every test so one test's install directory cannot affect another.
     */
    @AfterEach
    void clearInstallDirectory()
    {
        System.clearProperty(INSTALL_DIRECTORY);
    }

    private static SampleServer server(String... associatedWithEngines)
    {
        SampleServer server = new SampleServer();
        server.associatedWithEngines = associatedWithEngines;
        return server;
    }

    /**
     * Writes <engines>/<engine>/<name>.conf with the name, version 1 and type TYPE headers; the
     * body leaves ${PORT} unresolved.
     */
    private static void writeConf(Path engines, String engine, String name) throws IOException
    {
        Files.createDirectories(engines.resolve(engine));
        Files.writeString(engines.resolve(engine).resolve(name + ".conf"),
            "name = \"" + name + "\"\nversion = \"1\"\ntype = \"" + TYPE + "\"\nconfiguration = { SampleServer = { port = ${PORT} } }\n");
    }

    @Test
    void patternAffinityDecidesAssociationAndEngineCardinality() throws ConfigurationException
    {
        SampleServer server = server("engine-[ab]");
        assertTrue(server.isAssociatedWithEngine("engine-a", "n", TYPE, "1"));
        // The test expects the current engine to be one that engine-[ab] matches.
        assertTrue(server.isAssociatedWithCurrentEngine("n", TYPE, "1"));
        assertFalse(server.isAssociatedWithEngine("engine-c", "n", TYPE, "1"));
        // The pattern must match the whole engine name, so the literal engine does not match
        // engine-a; an empty pattern list ties the object to no engine.
        assertFalse(server("engine").isAssociatedWithEngine("engine-a", "n", TYPE, "1"));
        assertFalse(server().isAssociatedWithEngine("engine-a", "n", TYPE, "1"));

        // Only the first server matches engine-a, and the endpoint is no SampleServer, so the
        // count of 1 for engine-a is within the limit.
        Version version = new Version("servers", TYPE, "1", server, server("engine-b"), new SampleEndpoint());
        EngineAffinityConfiguration.checkEngineCardinality(SampleServer.class, "engine-a", 1, version, null);
        Version more = new Version("more", TYPE, "1", server("engine-a"));
        more.state = Version.State.Active;
        // With more active, the check with a null engine name and a limit of 1 throws.
        assertThrows(ConfigurationException.class,
            () -> EngineAffinityConfiguration.checkEngineCardinality(SampleServer.class, null, 1, version, null));
        // Naming more as the version being replaced leaves its active server out of the count, so
        // engine-a is back within the limit of 1.
        EngineAffinityConfiguration.checkEngineCardinality(SampleServer.class, "engine-a", 1, version, new Version("more", TYPE, "2"));
    }

    @Test
    void affinityNotifierRefusesPatternsMatchingNoInstalledEngine() throws ConfigurationException
    {
        // Only engine-a is installed, so engine-.* matches it and the pattern other matches
        // nothing.
        new EngineRecord("engine-a");
        SampleServer matching = server("engine-.*");
        Version good = new Version("servers", TYPE, "1", matching);
        Version bad = new Version("servers", TYPE, "2", server("engine-.*", "other"));
        EngineAffinityConfigurationNotifier notifier = new EngineAffinityConfigurationNotifier(TYPE);

        notifier.auditActivate(good);
        // The test expects only the version in auditReplace's second position to be checked:
        // replacing with good passes although bad is the first argument, while the reverse throws.
        notifier.auditReplace(bad, good);
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> notifier.auditActivate(bad));
        // The refusal names both the unmatched pattern and the installed engine.
        assertTrue(e.getMessage().contains("\"other\"") && e.getMessage().contains("\"engine-a\""), e.getMessage());
        assertThrows(ConfigurationException.class, () -> notifier.auditReplace(good, bad));

        assertSame(matching, notifier.getInstanceFromVersion(good, SampleServer.class));
        // Asking for EngineAffinityConfiguration also finds the SampleServer, while a class with
        // no instance in the version gives null.
        assertSame(matching, notifier.getInstanceFromVersion(good, EngineAffinityConfiguration.class));
        assertNull(notifier.getInstanceFromVersion(good, SampleClient.class));
    }

    @Test
    void defaultAffinityComesFromTheEngineDataArea(@TempDir Path install) throws ConfigurationException, IOException
    {
        System.setProperty(INSTALL_DIRECTORY, install.toString());
        writeConf(install.resolve("application/engines"), "engine-a", "servers");
        writeConf(install.resolve("system/engines"), "engine-b", "others");
        // engine-a ships servers version 1, engine-b ships only others, engine-d has an empty
        // directory and engine-c has no directory at all.
        Files.createDirectories(install.resolve("application/engines/engine-d"));

        // A null pattern array switches to default affinity from those files.
        SampleServer server = server((String[]) null);
        assertTrue(server.isAssociatedWithEngine("engine-a", "servers", TYPE, "1"));
        assertFalse(server.isAssociatedWithEngine("engine-a", "servers", TYPE, "2"));
        // engine-b ships configurations, but not servers, so the object is not tied to it; engines
        // that ship nothing, c and d, accept it.
        assertFalse(server.isAssociatedWithEngine("engine-b", "servers", TYPE, "1"));
        assertTrue(server.isAssociatedWithEngine("engine-c", "servers", TYPE, "1"));
        assertTrue(server.isAssociatedWithEngine("engine-d", "servers", TYPE, "1"));

        new EngineRecord("engine-b");
        Version version = new Version("servers", TYPE, "1", server);
        EngineAffinityConfigurationNotifier notifier = new EngineAffinityConfigurationNotifier(TYPE);
        // With only engine-b installed no installed engine takes the version, so activation is
        // refused; installing engine-a lets it through.
        assertThrows(ConfigurationException.class, () -> notifier.auditActivate(version));
        new EngineRecord("engine-a");
        notifier.auditActivate(version);
    }

    @Test
    void startupOnlyProcessingRefusesChangesWhileDisallowed() throws ConfigurationException
    {
        new EngineRecord("engine-a");
        new EngineRecord("engine-b");
        SampleClient client = new SampleClient();
        client.associatedWithEngines = new String[] { "engine-a" };
        Version version = new Version("clients", TYPE, "1", client);
        Version unrelated = new Version("servers", TYPE, "1", server("engine-b"));
        StartupOnlyProcessedConfigurationNotifier notifier = new StartupOnlyProcessedConfigurationNotifier(TYPE);

        // Disallowing processing for the current engine affects engine-a only, which the test
        // treats as the current engine; engine-b stays allowed.
        StartupOnlyProcessedConfiguration.allowCurrentEngineStartupConfigurationProcessing(false);
        assertFalse(StartupOnlyProcessedConfiguration.isConfigurationProcessingAllowed("engine-a"));
        assertTrue(StartupOnlyProcessedConfiguration.isConfigurationProcessingAllowed("engine-b"));
        // Every audit involving the engine-a client is refused, in either position of
        // auditReplace, while the unrelated engine-b server still activates.
        assertThrows(ConfigurationException.class, () -> notifier.auditActivate(version));
        assertThrows(ConfigurationException.class, () -> notifier.auditDeactivate(version));
        assertThrows(ConfigurationException.class, () -> notifier.auditReplace(version, unrelated));
        assertThrows(ConfigurationException.class, () -> notifier.auditReplace(unrelated, version));
        notifier.auditActivate(unrelated);

        // Allowing processing again lets all three audits pass.
        StartupOnlyProcessedConfiguration.allowCurrentEngineStartupConfigurationProcessing(true);
        notifier.auditActivate(version);
        notifier.auditDeactivate(version);
        notifier.auditReplace(version, unrelated);
    }
}
