package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Keeps track of the status of processing of HOCON classes in the engine. One instance
 * of this class exists per engine name. 
 */
@Managed
@Key(name=EngineConfigProcessingStatus.KEY_NAME, 
     fields= {EngineConfigProcessingStatus.NAME_FIELD_NAME}, 
     unique=true, 
     ordered=false)
final class EngineConfigProcessingStatus
{
    /** The field name in the type containing the engine name */
    static final String NAME_FIELD_NAME = "engineName";
    
    /** The name of the key by engine name */
    static final String KEY_NAME = "ByEngine";
    
    /** The engine name */
    final String engineName;
    
    /* 
     * Flag to indicate that configuration objects may be activated or deactivated.
     */
    boolean configActivateDeactivateAllowed;   

    /**
     * Get or create the configuration status for the current engine.
     */
    static EngineConfigProcessingStatus getOrCreate()
    {
        // The engine name comes from the platform system property, so this overload only finds the
        // status of the engine it runs in.
        return getOrCreate(System.getProperty("com.kabira.platform.engine.name"));
    }
            
    static EngineConfigProcessingStatus getOrCreate(String engineName)
    {
        KeyManager<EngineConfigProcessingStatus> keyManager = new KeyManager<>();
        KeyQuery<EngineConfigProcessingStatus> keyQuery = 
             keyManager.createKeyQuery(EngineConfigProcessingStatus.class, EngineConfigProcessingStatus.KEY_NAME);
         
         KeyFieldValueList kfvl = new KeyFieldValueList();
         kfvl.add(EngineConfigProcessingStatus.NAME_FIELD_NAME, engineName);
         keyQuery.defineQuery(kfvl);
         // The ByEngine key is unique, so at most one status exists per engine name: the first
         // call for a name creates it and later calls return that same object. No lock is taken.
         return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
     }

    // The @KeyField parameter binds the engine name to the key field, so an instance created by
    // the key query carries the name it was searched by.
    EngineConfigProcessingStatus(@KeyField(fieldName=EngineConfigProcessingStatus.NAME_FIELD_NAME) String engineName)
    {
        this.engineName = engineName;
        // A new status starts with activation and deactivation allowed.
        configActivateDeactivateAllowed = true;
    }
}
