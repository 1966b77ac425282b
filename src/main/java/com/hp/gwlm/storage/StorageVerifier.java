/*
 * Reads the stored schema version once, at create time, through its own DAO factory, and keeps it
 * for comparison with DAOVersion.SCHEMA_CURRENT. main prints a message only when the two differ.
 */
package com.hp.gwlm.storage;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOFactory;
import com.hp.gwlm.storage.dao.DAOVersion;
import com.hp.gwlm.util.Utils;

public class StorageVerifier {
    
    private String version;
    
    private StorageVerifier(String version) {
        this.version = version;
    }
    
    public static StorageVerifier create() throws StorageException {
        DAOVersion daoVR = null;
        DAOFactory factory = null;
        try {
            factory = DAOFactory.getFactory(1);
            factory.startup(true, false);
            daoVR = factory.getVersion();
            
            // The version string is read before the finally block closes the DAO and shuts the
            // factory down.
            return new StorageVerifier(daoVR.getCurrentVersion());
            
        } catch (DAOException e) { throw new StorageException(e); }
        finally { 
            try { 
                if (daoVR!=null) daoVR.close(); 
                // Shutdown is attempted only for a factory that was created and is still running,
                // so a failure in getFactory or startup does not trigger it.
                if (factory!=null && factory.isRunning()) factory.shutdown(true, false);
            }
            catch (DAOException e) { }
        }
    }
    
    public String getSchemaVersion() {
        return version;
    }
    
    public boolean isSchemaCurrent() {
        return version.equals(DAOVersion.SCHEMA_CURRENT);
    }
    
    public static void main(String[] args) {
        try {
            StorageVerifier verify = StorageVerifier.create();
            if (!verify.isSchemaCurrent()) {
                System.out.println(Utils.getMessageText(MessageKey.STORAGE_SCHEMA, new Object[]{verify.getSchemaVersion()}));
            }
        } catch (StorageException e) {
            System.out.println(e);
        }
    }
    
}
