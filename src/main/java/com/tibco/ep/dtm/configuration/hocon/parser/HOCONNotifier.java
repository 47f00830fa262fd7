/*
 * Responds to configuration lifecycle callbacks by managing the HoconParser object keyed by this
 * engine's name. Before configuration starts, it gets or creates that object and write-locks it.
 * After configuration terminates, it deletes the object if one exists.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;

final class HOCONNotifier extends com.kabira.platform.component.Notifier
{
    /**
     * Get or create the per-engine parser object and write-lock it.
     */
    @Override
    public void preConfigurationInitialize()
    {
        // The key name and the field name must match the key declared on the HoconParser type, or
        // the query cannot be defined.
        KeyQuery<HoconParser> kq = new KeyManager<HoconParser>().createKeyQuery(HoconParser.class, "ByEngineName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(kfvl);    
        kq.getOrCreateSingleResult(LockMode.WRITELOCK, null); // Lock the object and hold
    }
    
    /**
     * Delete the per-engine parser object, if present.
     */
    @Override
    public void postConfigurationTerminate()
    {
        KeyQuery<HoconParser> kq = new KeyManager<HoconParser>().createKeyQuery(HoconParser.class, "ByEngineName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(kfvl); 
        // A write lock is taken before delete. When no object exists for this engine, nothing is
        // done.
        HoconParser parser = kq.getSingleResult(LockMode.WRITELOCK);
        if (parser != null)
        {
            ManagedObject.delete(parser);
        }
    }
}
