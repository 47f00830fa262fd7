/*
 * Stand-in for the node runtime that loads this component: it does the runtime's part in loading
 * one configuration file, and no more.
 */
package example.service;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfigurationNotifier;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the configuration file given as the first argument, with the second argument as its
 * comma-delimited substitutions, audits and activates it, and prints its export.
 */
public final class NodeStart
{
    private static final String ENGINE_NAME = "com.kabira.platform.engine.name";
    private static final String NODE_NAME = "com.kabira.platform.node.name";

    private NodeStart()
    {
    }

    /**
     * @param args the configuration file, then the substitutions (optional)
     * @throws IOException if the file cannot be read
     * @throws ReflectiveOperationException if the component's notifier cannot be loaded
     */
    public static void main(String[] args) throws IOException, ReflectiveOperationException
    {
        System.setProperty(ENGINE_NAME, System.getProperty(ENGINE_NAME, "engine-a"));
        System.setProperty(NODE_NAME, System.getProperty(NODE_NAME, "node-a"));
        new EngineRecord(System.getProperty(ENGINE_NAME));

        // The runtime loads the component's notifier by name
        Constructor<?> constructor = Class.forName("com.tibco.ep.dtm.configuration.hocon.parser.HOCONNotifier").getDeclaredConstructor();
        constructor.setAccessible(true);
        Notifier notifier = (Notifier) constructor.newInstance();
        notifier.preConfigurationInitialize();

        boolean loaded;
        try
        {
            loaded = load(Files.readString(Path.of(args[0])), args.length > 1 ? args[1] : "");
        }
        finally
        {
            notifier.postConfigurationTerminate();
        }
        if (!loaded)
        {
            System.exit(1);
        }
    }

    /**
     * Parses, audits and activates configuration data with this engine's parser.
     *
     * @return false when parse or the audit failed
     */
    private static boolean load(String data, String substitutions)
    {
        KeyQuery<Parser> query = new KeyManager<Parser>().createKeyQuery(Parser.class, "ByEngineName");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("engineName", System.getProperty(ENGINE_NAME));
        query.defineQuery(values);
        Parser parser = query.getSingleResult(LockMode.READLOCK);

        ParseResult result = parser.parse(data, substitutions, "");
        System.out.println("status: " + result.status);
        if (result.status != Status.Success)
        {
            System.out.println(result.errorReason);
            return false;
        }
        for (Config config : result.configList)
        {
            System.out.println(config);
        }

        Version version = new Version(result.groupId, result.groupKind, result.versionId, result.configList);
        ConfigurationListener listener = result.configList[0] instanceof StartupOnlyProcessedConfiguration ?
            new StartupOnlyProcessedConfigurationNotifier(result.groupKind) :
            new EngineAffinityConfigurationNotifier(result.groupKind);
        try
        {
            listener.auditActivate(version);
        }
        catch (ConfigurationException e)
        {
            System.out.println("audit refused: " + e.getMessage());
            return false;
        }
        version.state = Version.State.Active;
        System.out.println(parser.exportData(version.getConfigs()).data);
        return true;
    }
}
