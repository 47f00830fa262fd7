package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DefaultEngineAffinityInfo;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.nodeinstall.EngineCreator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class handles the functionality required for configuration
 * types that have the optional <code>associatedWithEngines</code>.
 */
public abstract class EngineAffinityConfiguration
    extends Configuration
{
    /**
     * If the value of this is null, then the affinity depends on
     * a default algorithm.  If the value is a zero-length array, 
     * the object is never active on any engine.  If the value is 
     * an array of non-zero length, the array is a set of patterns
     * used to match against engine names to determine where the 
     * object applies.
     */
    String[] associatedWithEngines;
    
    /**
     * Determines if a given set of attributes of a configuration
     * are associated with the current engine.
     */
    public boolean isAssociatedWithCurrentEngine(String thisConfigName,
                                                 String thisConfigType,
                                                 String thisConfigVersion)
    {
        BasicUtils.assertNotNull("thisConfigName", thisConfigName);
        BasicUtils.assertNotNull("thisConfigType", thisConfigType);
        BasicUtils.assertNotNull("thisConfigVersion", thisConfigVersion);

        // A null engine name makes isAssociatedWithEngine use the current engine from the system
        // property.
        return isAssociatedWithEngine(null, thisConfigName, thisConfigType, thisConfigVersion);
    }
    
    /**
     * Determines if a given set of attributes of a configuration
     * are associated with the given engine.
     * @param engineName the name of the engine to be checked against -- null for current engine
     * @param thisConfigName the name in the configuration
     * @param thisConfigType the type of the configuration
     * @param thisConfigVersion the version of the configuration
     */
    public boolean isAssociatedWithEngine(String engineName,
                                          String thisConfigName,
                                          String thisConfigType,
                                          String thisConfigVersion)
    {
        BasicUtils.assertNotNull("thisConfigName", thisConfigName);
        BasicUtils.assertNotNull("thisConfigType", thisConfigType);
        BasicUtils.assertNotNull("thisConfigVersion", thisConfigVersion);

        if (engineName == null) {
            // The current engine's name comes only from this system property.
            engineName = System.getProperty("com.kabira.platform.engine.name");
        }
        // Each pattern is a full-match Java regex, so "eng.*" matches "eng1" but "eng" does not.
        // An empty array returns false for every engine.
        if (associatedWithEngines != null) {
            for (String associatedWithEngine : associatedWithEngines) {
                if (Pattern.matches(associatedWithEngine, engineName)) {
                    return true;
                }
            }
            return false;
        } else {
            // No affinity specified, apply the default affinity
            return hasDefaultAffinityWithEngine(engineName, thisConfigName, thisConfigType, thisConfigVersion);
        }
    }
    
    /**
     * Checks if this configuration instance only references existing engines (there
     * must be a match on one of the currently installed engines).  Defaulted affinity
     * counts as "there must be a match".
     * 
     * @param thisConfigName the name in the configuration
     * @param thisConfigType the type of the configuration
     * @param thisConfigVersion the version of the configuration
     * @throws ConfigurationException if the configuration only includes references to non-existent engines
     */
    private void checkValidAssociatedWithEngines(String thisConfigName,
                                                 String thisConfigType,
                                                 String thisConfigVersion)
        throws ConfigurationException
    {
        // Get the list of names of all installed engines
        List<String> installedEngines = new ArrayList<String>();
        // This builds a quoted list such as "e1", "e2" that is used only in error messages.
        StringBuilder installedEngineInfo = new StringBuilder();
        for (EngineRecord engine : ManagedObject.extent(EngineRecord.class)) {
            installedEngines.add(engine.name);
            installedEngineInfo.append('"');
            installedEngineInfo.append(engine.name);
            installedEngineInfo.append("\", ");
        }
        // This trims the trailing ", ". With no installed engines the text stays empty.
        if (installedEngineInfo.length() > 2) {
            installedEngineInfo.setLength(installedEngineInfo.length() - 2);
        }
        //
        // First check authored affinity
        if (associatedWithEngines != null &&
            associatedWithEngines.length > 0) {
            StringBuilder unknownEngines = new StringBuilder();
            // Make sure that they all have a matching engine and if not, report which
            for (String associatedWithEngine : associatedWithEngines) {
                boolean match = false;
                for (String installedEngine : installedEngines) {
                    if (Pattern.matches(associatedWithEngine, installedEngine)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    unknownEngines.append('"');
                    unknownEngines.append(associatedWithEngine);
                    unknownEngines.append("\", ");
                }
            }
            // Each unmatched pattern adds at least four characters, so a length above 2 means at
            // least one pattern failed.
            if (unknownEngines.length() > 2) {
                unknownEngines.setLength(unknownEngines.length() - 2);
                throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) specifies affinity with engines {3} that do not match with any of the currently installed engines {4}",
                                                                      thisConfigName, thisConfigType, thisConfigVersion,
                                                                      unknownEngines, installedEngineInfo));
            }
            // Every pattern matches an installed engine
        } else {
            // Check default affinity -- at least one installed engine
            // must have default affinity with this configuration.
            for (String engineName : installedEngines) {
                if (hasDefaultAffinityWithEngine(engineName, thisConfigName, thisConfigType, thisConfigVersion)) {
                    return;
                }
            }
            throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) requires and does not have specified or default affinity with any of the currently installed engines {3}",
                                                                  thisConfigName, thisConfigType, thisConfigVersion,
                                                                  installedEngineInfo));
        }
    }

    /**
     * Checks to see if this configuration has the given engine in its "default"
     * affinity.
     *
     * @param engineName the name of the engine to check
     * @param thisConfigName the name in the configuration
     * @param thisConfigType the type of the configuration
     * @param thisConfigVersion the version of the configuration
     * @return <code>true</code> if the engine's default affinity includes this configuration,
     *         if no default affinity is specified, or if it cannot be determined
     */
    private boolean hasDefaultAffinityWithEngine(String engineName,
                                                 String thisConfigName,
                                                 String thisConfigType,
                                                 String thisConfigVersion)
    {
        // Any failure while resolving affinity counts as affinity. That includes a missing
        // install-directory property, which makes Paths.get throw.
        try {
            Path engineDataArea = getDataAreaForEngine(engineName);
            if (engineDataArea == null) {
                // Engine data area not found, assume affinity
                return true;
            }
            DefaultEngineAffinityInfo info = new DefaultEngineAffinityInfo(engineDataArea);
            // An empty default-affinity set means no restriction, so the configuration applies to
            // the engine.
            if (info.isEmpty()) {
                // No default affinity
                return true;
            }
            // There are default affinities -- find out whether we should be loaded on this engine
            return info.hasConfig(thisConfigName, thisConfigType, thisConfigVersion);
        } catch (Exception e) {
            // Affinity cannot be determined, assume affinity
            return true;
        }
    }
    
    /**
     * Given an engine name, translate the engine name as per the
     * {@link LoggingManager} method and then search the application
     * and system engines directories for the engine name.
     *
     * @param engineName the engine name to search for
     * @return the path to the engine (either application or system) or null if it can't be found
     */
    private Path getDataAreaForEngine(String engineName)
    {
        Path appInstallDir = Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"));
        Path appEnginesFolder = EngineCreator.getEnginesFolder(appInstallDir.resolve("application"));
        Path systemEnginesFolder = EngineCreator.getEnginesFolder(appInstallDir.resolve("system"));
        
        // Lookups use the sanitized name, so the folder name can differ from the engine name as
        // given.
        String sanitizedEngineName = LoggingManager.sanitizeEngineName(engineName);

        // The application area is checked first and wins when both areas hold the engine.
        if (Files.exists(appEnginesFolder.resolve(sanitizedEngineName))) {
            //
            // The engine is defined in the application
            return appEnginesFolder.resolve(sanitizedEngineName);
        } else if (Files.exists(systemEnginesFolder.resolve(sanitizedEngineName))) {
            //
            // The engine is defined in the system area
            return systemEnginesFolder.resolve(sanitizedEngineName);
        } else {
            return null;
        }
    }

    /**
     * Checks to see if the total number of active objects of the given configuration type
     * exceeds a given maximum, and throws a {@link ConfigurationException} if this is true.
     *
     * This method will check to see if the object is "associated with" the given engine
     * name as well as being of the right configuration type (configClassToCheck) and
     * exist within the right Configuration version (versionToInclude/versionToExclude).
     * Objects that are not engine affinity configurations always count.
     *
     * If versionToInclude is not null, then one or more of the objects of type
     * configClassToCheck contained within this version is going to be activated,
     * either alongside existing configurations or replacing existing configurations
     * with the same group name and type.  Those objects must count towards the max
     * number allowed if they will cause the total for the given engine to exceed
     * the max.
     *
     * If versionToExclude is not null, then active configurations with its group name
     * are not counted.  If the objects are of a type other than configClassToCheck,
     * those objects never count.
     *
     * If versionToExclude and versionToInclude are both non-null AND refer to separate
     * configurations, then versionToExclude is the configuration being replaced by the
     * configuration designated by versionToInclude.
     *
     * If versionToExclude is null and versionToInclude is non-null then the latter is a
     * newly created configuration being activated.
     *
     * @param configClassToCheck the configuration object to check
     * @param engineName the name of the engine to check, or null to use the current engine
     * @param maxAllowed the maximum number that may be allowed on the engine
     * @param versionToInclude version that's being activated that may contain objects of the given configuration type
     * @param versionToExclude version that's being replaced by versionToInclude that may contain objects of the given configuration type
     * @throws ConfigurationException if the total number exceeds the allowed maximum or no engine name is available
     * @throws IllegalArgumentException if maxAllowed is less than 1
     */
    public static void checkEngineCardinality(Class<? extends Configuration> configClassToCheck,
                                              String engineName,
                                              int maxAllowed, 
                                              Version versionToInclude,
                                              Version versionToExclude)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("configClassToCheck", configClassToCheck);
        if (maxAllowed < 1) {
            throw new IllegalArgumentException("maxAllowed argument must be greater than or equal to 1");
        }
        // The engine name falls back to the current engine. If the property is also absent, the
        // check fails rather than matching patterns against null.
        if (engineName == null) {
            engineName = System.getProperty("com.kabira.platform.engine.name");
        }
        if (engineName == null) {
            throw new ConfigurationException("cannot check engine cardinality, no engine name specified and no default available via system property");
        }
        List<Version> versionsToCheck = new ArrayList<Version>();
        String wantConfigType = configClassToCheck.getPackage().getName();
        if (versionToInclude != null) {
            // The included version is counted whether or not it is active yet.
            versionsToCheck.add(versionToInclude);
        }
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.groupKindId.equals(wantConfigType) &&
                version.state.equals(Version.State.Active)) {
                // Exclusion matches on groupId alone, as in checkCardinality.
                if (versionToExclude != null &&
                    version.groupId.equals(versionToExclude.groupId)) {
                    continue;
                }
                versionsToCheck.add(version);
            }
        }
        //
        // Next get the total number of instances for the given engine
        int affinityCount = 0;         // for objects of the given engine
        boolean firstAffinityName = true;
        StringBuilder affinityNames = new StringBuilder();
        for (Version version : versionsToCheck) {
            boolean appendedAffinityName = false;
            for (Config config : version.getConfigs()) {
                if (!configClassToCheck.isAssignableFrom(config.getClass())) {
                    continue;
                }
                // Objects that are not engine affinity configurations always count. Affinity
                // objects count only when associated with engineName.
                if (EngineAffinityConfiguration.class.isAssignableFrom(config.getClass()) &&
                    !((EngineAffinityConfiguration)config).isAssociatedWithEngine(engineName,
                                                                                  version.groupId,
                                                                                  version.groupKindId,
                                                                                  version.versionId)) {
                    continue;
                }
                affinityCount++;
                if (!appendedAffinityName) {
                    appendedAffinityName = true;
                    if (firstAffinityName) {
                        firstAffinityName = false;
                    } else {
                        affinityNames.append(", ");
                    }
                    affinityNames.append(MessageFormat.format("\"{0}\"", version.groupId));
                }
            }
        }
        // Unlike checkCardinality, this throws whenever the total is over the limit. With
        // maxAllowed 1, two associated objects throw even when nothing is being included.
        if (affinityCount > maxAllowed) {
            if (versionToInclude == null) {
                throw new ConfigurationException(MessageFormat.format("engine \"{0}\" can be associated with no more than {1} active {2} objects, but is associated with {3} active objects in configurations with names {4}",
                                                                      engineName,
                                                                      maxAllowed,
                                                                      configClassToCheck.getName(),
                                                                      affinityCount,
                                                                      affinityNames));
            } else {
                throw new ConfigurationException(MessageFormat.format("engine \"{0}\" can be associated with no more than {1} active {2} objects, but will be associated with {3} active objects in configurations with names {4} once this configuration is activated or replaced",
                                                                      engineName,
                                                                      maxAllowed,
                                                                      configClassToCheck.getName(),
                                                                      affinityCount,
                                                                      affinityNames));
            }
        }
    }

    /**
     * Checks the engine affinity of every engine affinity configuration
     * contained in the given version.
     *
     * @param version the version to be validated for engine affinity
     * @throws ConfigurationException if the version is not affinity-valid
     */
    public static void checkValidAssociatedWithEngines(Version version)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("version", version);
        // Only engine affinity configurations in the version are checked; other contents are
        // ignored.
        for (Config config : version.getConfigs()) {
            if (EngineAffinityConfiguration.class.isAssignableFrom(config.getClass())) {
                ((EngineAffinityConfiguration)config).checkValidAssociatedWithEngines(version.groupId,
                                                                                      version.groupKindId,
                                                                                      version.versionId);
            }
        }
    }
}
