package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.MessageFormat;

/**
 * Base class for all configuration types.
 * <p>
 * The configuration group kind is the name of the package of the concrete class.
 */
public abstract class Configuration
    extends Config
    implements DeleteTrigger
{
    /**
     * The kind is the package name of the runtime subclass, so a class in package a.b.c yields
     * "a.b.c". checkCardinality and checkEngineCardinality derive the same string from a class's
     * package and compare it to Version.groupKindId.
     */
    public String groupKind = getClass().getPackage().getName();
    
    /**
     * Marks a field of a Configuration subclass as mandatory.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Mandatory {}
    
    /**
     * Marks a field of a Configuration subclass as a map reference.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MapReference {}

    /**
     * Managed objects nested in this configuration; they are deleted
     * together with the configuration in {@link #uponDelete}.
     */
    @ByReference
    Object[] m_nestedObjects;

    @Override
    public void uponDelete()
    {
        // The array may be null and may hold null entries. Only entries that are still managed are
        // deleted; anything else is skipped.
        if (m_nestedObjects != null) {
            for (Object m : m_nestedObjects) {
                if (m != null && ManagedObject.isManaged(m)) {
                    ManagedObject.delete(m);
                }
            }
        }
    }

    /**
     * This is the package-derived kind from groupKind, not a value read from the parsed
     * configuration.
     */
    @Override
    public String getConfigGroupKind()
    {
        return groupKind;
    }
    
    /**
     * Checks to see if the total number of active objects of the given configuration type
     * exceeds a given maximum, and throws a {@link ConfigurationException} if this is true.
     * <p>
     * Automatically counts the number of such objects in versionToInclude (see below) that
     * will be activated as a result of this activation and throws a {@link ConfigurationException}
     * if activating this Version would increase the total number to over maxAllowed.
     * <p>
     * If versionToInclude is not null, then one or more of the objects of type
     * configClassToCheck contained within this version is going to be activated,
     * either alongside existing configurations or replacing existing configurations
     * with the same group name and type.  Those objects must count towards the max
     * number allowed if they will cause the total across all configurations to exceed
     * the max.
     * <p>
     * If versionToExclude is not null, then active configurations with its group name
     * are not counted.
     * <p>
     * If versionToExclude and versionToInclude are both non-null AND refer to separate
     * configurations, then versionToExclude is the configuration being replaced by the
     * configuration designated by versionToInclude.
     * <p>
     * If versionToExclude is null and versionToInclude is non-null then the latter is a
     * newly created configuration being activated.
     * <p>
     * In each of the above cases, if the objects in the configuration are of a type
     * other than configClassToCheck, those objects <b>never</b> count.
     *
     * @param configClassToCheck the configuration object to check
     * @param maxAllowed the maximum number that may be allowed
     * @param versionToInclude version that's being activated that may contain objects of the given configuration type
     * @param versionToExclude version that's being replaced that may contain objects of the given configuration type
     * @throws ConfigurationException if the total number exceeds the allowed maximum
     * @throws IllegalArgumentException if maxAllowed is less than 1
     */
    public static void checkCardinality(Class<? extends Configuration> configClassToCheck, 
                                        int maxAllowed,
                                        Version versionToInclude,
                                        Version versionToExclude)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("configClassToCheck", configClassToCheck);
        // A limit below 1 is rejected before any counting, so the checks below never run with a
        // limit of zero or less.
        if (maxAllowed < 1) {
            throw new IllegalArgumentException("maxAllowed argument must be greater than or equal to 1");
        }
        //
        // First count the matching objects in the configuration to include
        int candidatesToInclude = 0;
        // isAssignableFrom also counts subclasses of configClassToCheck, both here and in the
        // active-version walk.
        if (versionToInclude != null) {
            for (Config config : versionToInclude.getConfigs()) {
                if (configClassToCheck.isAssignableFrom(config.getClass())) {
                    candidatesToInclude++;
                }
            }
        }
        //
        // Now walk the active versions of this type and count the matching
        // objects, collecting the names of all configurations containing any.
        // Versions with the excluded group name are not counted.
        int n = 0;
        StringBuilder sb = new StringBuilder();
        String groupKindId = configClassToCheck.getPackage().getName();
        boolean first = true;
        // Every Version in the extent is scanned and filtered by kind and Active state. Inactive
        // versions of the same kind never count.
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.groupKindId.equals(groupKindId) &&
                version.state.equals(Version.State.Active)) {
                // Exclusion matches on groupId alone, so every active version carrying that group
                // name is skipped.
                if (versionToExclude != null &&
                    version.groupId.equals(versionToExclude.groupId)) {
                    continue;
                }
                // A group name is listed once in the message, however many matching objects it
                // holds.
                boolean appendedName = false;
                for (Config config : version.getConfigs()) {
                    if (configClassToCheck.isAssignableFrom(config.getClass())) {
                        if (!appendedName) {
                            appendedName = true;
                            if (first) {
                                first = false;
                            } else {
                                sb.append(", ");
                            }
                            sb.append(MessageFormat.format("\"{0}\"", version.groupId));
                        }
                        n++;
                    }
                }
            }
        }
        // With maxAllowed 2 and 1 object already active, including 2 more gives 3 > 2 and throws.
        // Including 1 gives 2 and passes.
        if (candidatesToInclude > 0 && (candidatesToInclude + n) > maxAllowed) {
            throw new ConfigurationException(MessageFormat.format(
                "this node can have no more than {0} active {1} objects, " +
                "{2} objects in configurations with names {3} are already active, " +
                "and {4} additional objects are desired to be activated",
                maxAllowed, 
                configClassToCheck.getName(),
                n,
                sb.toString(),
                candidatesToInclude));
        }
        // When nothing is being included, this throws only if the active count alone is already
        // over the limit, for example 3 active with maxAllowed 2.
        if (candidatesToInclude == 0 && n > maxAllowed) {
            throw new ConfigurationException(MessageFormat.format("this node can have no more than {0} active {1} objects, and {2} objects in configurations with names {3} are active",
                                                                  maxAllowed,
                                                                  configClassToCheck.getName(),
                                                                  n,
                                                                  sb.toString()));
        }
    }
}
