/*
 * Holds one managed record per referenceable named object, kept unique by the pair of class name
 * and object name. The record links to the configuration that owns the object's contents and to an
 * array of entries for the configurations that reference it. The owning-configuration getters read
 * groupId, groupKind and versionId from objectContents and return null while it is unset. Each
 * referencing entry is a managed inner object holding a key and, optionally, the referencing
 * configuration's name and type.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.text.MessageFormat;

/**
 * There exists one object of this type for every named object
 * in every Configuration which is to be available as a reference.
 */
@Managed
@Key(name="ByName", fields={"objectClassName", "objectName"}, unique=true)
public final class ConfigurationObjectReferences
{
    // Together with objectName this forms the unique ByName key; both are set only through the
    // key-field constructor.
    final String objectClassName;
    public final String objectName;
    public Configuration objectContents;
    // Null until the first reference is added; the registry keeps entries unique by
    // referencingConfigKey.
    public ConfigurationObjectReference[] referencingObjects;

    ConfigurationObjectReferences(@KeyField(fieldName="objectClassName")
                                  String objectClassName,
                                  @KeyField(fieldName="objectName")
                                  String objectName)
    {
        this.objectClassName = objectClassName;
        this.objectName = objectName;
    }
    
    public String getOwningConfigName()
    {
        return objectContents != null ?
               objectContents.groupId :
               null;
    }

    public String getOwningConfigType()
    {
        return objectContents != null ?
               objectContents.groupKind :
               null;
    }

    public String getOwningConfigVersion()
    {
        return objectContents != null ?
               objectContents.versionId :
               null;
    }

    public String getOwningConfigDesc()
    {
        // Needs versionId as well as objectContents, so an owner with no version falls back to the
        // all-unknown form.
        if (objectContents != null && objectContents.versionId != null) {
            return MessageFormat.format("({0}, {1}, {2})",
                                        getOwningConfigName(),
                                        getOwningConfigType(),
                                        getOwningConfigVersion());
        } else {
            return "([unknown], [unknown], [unknown])";
        }
    }

    @Managed
    public class ConfigurationObjectReference
    {
        final String referencingConfigKey;
        /**
         * The name and type are both null when the reference was added without a referencing
         * Version.
         */
        final String referencingConfigName;
        final String referencingConfigType;

        ConfigurationObjectReference(String referencingConfigKey,
                                     String referencingConfigName,
                                     String referencingConfigType)
        {
            this.referencingConfigKey = referencingConfigKey;
            this.referencingConfigName = referencingConfigName;
            this.referencingConfigType = referencingConfigType;
        }
    }
}
