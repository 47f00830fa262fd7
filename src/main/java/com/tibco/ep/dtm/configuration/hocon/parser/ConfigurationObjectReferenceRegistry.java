package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences.ConfigurationObjectReference;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Each registry scopes its entries to one configuration class. Every lookup keys on that class's
 * name plus an object name, so equal object names under different classes do not collide.
 */
public abstract class ConfigurationObjectReferenceRegistry
{
    protected final String configObjectClassName;

    protected ConfigurationObjectReferenceRegistry(Class<? extends Configuration> configObjectClass)
    {
        // The class name is kept as a String because it is used as a String key field in every
        // query.
        configObjectClassName = configObjectClass.getName();
    }

    public void createReferenceable(String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        // This form never sets objectContents, so the owning-config getters of the entry return
        // null until the two-argument form is used.
        makeQuery(objectName).getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    public void createReferenceable(String objectName, Configuration objectContents)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        BasicUtils.assertNotNull("objectContents", objectContents);
        // A write lock is taken because objectContents is assigned. Calling again with the same
        // name overwrites the earlier contents.
        ConfigurationObjectReferences ref =
            makeQuery(objectName).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        ref.objectContents = objectContents;
    }

    public void deleteReferenceable(String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        // Deleting a name that has no entry does nothing. The entry's reference list goes with it.
        ConfigurationObjectReferences refs =
            makeQuery(objectName).getSingleResult(LockMode.NOLOCK);
        if (refs != null) {
            ManagedObject.delete(refs);
        }
    }

    public ConfigurationObjectReferences getReferenceable(String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        return makeQuery(objectName).getSingleResult(LockMode.READLOCK);
    }

    public void checkIsReferenceable(String referencedObjectName,
                                     String errorMessage, Object ... args)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        BasicUtils.assertNotNull("errorMessage", errorMessage);
        // errorMessage is a MessageFormat pattern filled from args, so "{0}" takes args[0].
        if (getReferenceable(referencedObjectName) == null) {
            throw new ConfigurationException(MessageFormat.format(errorMessage, args));
        }
    }

    public void addReferenceFrom(String referencingConfigKey,
                                 String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        // A reference added this way has null name and type. getReferencesTo can therefore never
        // filter it out as belonging to an ignored configuration.
        addReferenceFrom(referencingConfigKey, null, referencedObjectName);
    }

    public void addReferenceFrom(String referencingConfigKey, Version referencingConfig,
                                 String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        addReferenceFrom(referencingConfigKey, 
                         referencingConfig == null ? null : referencingConfig.groupId,
                         referencingConfig == null ? null : referencingConfig.groupKindId,
                         referencedObjectName);
    }

    protected void addReferenceFrom(String referencingConfigKey, 
                                    String referencingConfigName, String referencingConfigType, 
                                    String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        // Name and type must both be null or both be non-null. getReferencesTo calls equals on the
        // type once the name matches, so a name without a type would fail there.
        assert (referencingConfigName == null) == (referencingConfigType == null) :
            "both referencing config name and type must be null or non-null";
        ConfigurationObjectReferences refs =
            makeQuery(referencedObjectName).getSingleResult(LockMode.WRITELOCK);
        // A reference to a name with no entry is dropped without error. createReferenceable must
        // come first for the reference to be recorded.
        if (refs != null) {
            if (refs.referencingObjects == null) {
                // first reference
                ConfigurationObjectReference newRef =
                    refs.new ConfigurationObjectReference(referencingConfigKey, referencingConfigName, referencingConfigType);
                refs.referencingObjects =
                    new ConfigurationObjectReference[] { newRef };
            } else {
                // subsequent reference, unique key
                for (ConfigurationObjectReference ref : refs.referencingObjects) {
                    // Keys are unique within the list. A repeated key is ignored even if its name
                    // or type differs, so the first recorded owner is kept.
                    if (ref.referencingConfigKey.equals(referencingConfigKey)) {
                        return;
                    }
                }
                // The array grows by one, so 2 references become length 3 and the new one goes at
                // index 2. The result is reassigned to the field rather than edited in place.
                refs.referencingObjects = Arrays.copyOf(refs.referencingObjects,
                                                        refs.referencingObjects.length + 1);
                ConfigurationObjectReference newRef =
                    refs.new ConfigurationObjectReference(referencingConfigKey, referencingConfigName, referencingConfigType);
                refs.referencingObjects[refs.referencingObjects.length - 1] = newRef;
            }
        }
    }

    public void removeReferenceFrom(String referencingConfigKey, String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        ConfigurationObjectReferences refs =
            makeQuery(referencedObjectName).getSingleResult(LockMode.WRITELOCK);
        // Removing from a missing entry or an empty list is a no-op.
        if (refs == null || refs.referencingObjects == null || refs.referencingObjects.length <= 0) {
            // already gone
            return;
        }
        //
        // See if it's referenced
        boolean found = false;
        // The key must be confirmed present before allocating the array one shorter. Otherwise,
        // copying every element into it would overrun by one.
        for (ConfigurationObjectReference ref : refs.referencingObjects) {
            if (ref.referencingConfigKey.equals(referencingConfigKey)) {
                found = true;
                break;
            }
        }
        // Since addReferenceFrom keeps keys unique, exactly one element is dropped, so 3
        // references become 2.
        if (found) {
            ConfigurationObjectReference[] newRefs =
                new ConfigurationObjectReference[refs.referencingObjects.length - 1];
            int i = 0;
            for (ConfigurationObjectReference ref : refs.referencingObjects) {
                if (!ref.referencingConfigKey.equals(referencingConfigKey)) {
                    newRefs[i++] = ref;
                }
            }
            // Removing the last reference leaves an empty array, not null. Both are treated as
            // having no references.
            refs.referencingObjects = newRefs;
        }
    }

    /**
     * This method returns a list of the references to the given object in the form
     * (referencingConfigKey). NOTE: depending on the registry's implementation of
     * <code>referencingConfigKey</code>, it may not be obviously composed of
     * configuration type, version and object
     * 
     * @param referencedObjectName The name of the referenced object
     * @return A list of the references to the given <code>referencedObjectName</code>
     *         in the form (referencingConfigKey)
     */
    public String getReferencesTo(String referencedObjectName)
    {
        // There's no one to ignore, so proxy through
        return getReferencesTo(referencedObjectName, null);
    }

    /**
     * This method returns a list of the references to the given object in the form
     * (referencingConfigKey). References from the given configuration, identified
     * by its name and type, will not be included in the results.
     * 
     * @param referencedObjectName The name of the referenced object
     * @param ignoreConfig The configuration containing the object referencing <code>referencedObjectName</code>
     * @return A list of the references to the given <code>referencedObjectName</code>
     *         in the form (referencingConfigKey)
     */
    public String getReferencesTo(String referencedObjectName,
                                  Version ignoreConfig)
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        return getReferencesTo(referencedObjectName, 
                               ignoreConfig == null ? null : ignoreConfig.groupId,
                               ignoreConfig == null ? null : ignoreConfig.groupKindId);
    }

    /**
     * This method returns a list of the references to the given object in the form
     * (referencingConfigKey). The given configuration, which is
     * uniquely identified by its name and type, will not be included in the
     * results.
     * <p>
     * The name and type must both be null or both non-null.
     * 
     * @param referencedObjectName The name of the referenced object
     * @param ignoreConfigName The name of the configuration containing the object referencing <code>referencedObjectName</code> to ignore
     * @param ignoreConfigType The type of the configuration containing the object referencing <code>referencedObjectName</code> to ignore
     * @return A list of the references to the given <code>referencedObjectName</code>
     *         in the form (referencingConfigKey), or null if there are none
     */
    protected String getReferencesTo(String referencedObjectName,
                                    String ignoreConfigName,
                                    String ignoreConfigType)
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        assert (ignoreConfigName == null) == (ignoreConfigType == null) :
            "both ignored config name and type must be null or non-null";
        ConfigurationObjectReferences refs =
            makeQuery(referencedObjectName).getSingleResult(LockMode.NOLOCK);
        if (refs == null || refs.referencingObjects == null || refs.referencingObjects.length <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (ConfigurationObjectReference ref : refs.referencingObjects) {
            // Unbound references can't be tested against the ignored
            // configuration, so they are always included
            if (ignoreConfigName != null && ref.referencingConfigName != null &&
                ref.referencingConfigName.equals(ignoreConfigName) &&
                ref.referencingConfigType.equals(ignoreConfigType)) {
                continue;
            }
            // The result reads like "(k1), (k2)".
            sb.append(String.format("(%s)", ref.referencingConfigKey));
            sb.append(", ");
        }
        // This trims the trailing ", ". If every reference was filtered out, null is returned
        // rather than an empty string.
        if (sb.length() >= 2) {
            sb.setLength(sb.length() - 2);
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * The query is built on the unique ByName key, so at most one entry matches a class name and
     * object name pair.
     */
    private KeyQuery<ConfigurationObjectReferences> makeQuery(String objectName)
    {
        KeyManager<ConfigurationObjectReferences> keyManager =
            new KeyManager<ConfigurationObjectReferences>();
        KeyQuery<ConfigurationObjectReferences> keyQuery =
            keyManager.createKeyQuery(ConfigurationObjectReferences.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("objectClassName", configObjectClassName);
        keyFieldValueList.add("objectName", objectName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }
}
