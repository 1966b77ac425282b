/*
 * Keeps one deployed configuration in memory and in a single file under the gwlm etc directory.
 * The file holds three Java-serialized objects: the CMS host name, the ResourceDomainDescriptor,
 * and the Workload array. write saves them and then updates the getters. read loads them back and,
 * if no CMS host is recovered, writes an all-null record.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and restores the deployed configuration on disk.
 */
public class DeployedConfigFile {
    private String hostName;
    private String cmsHost;
    /**
     * Static, so every instance reads and writes the same file path.
     */
    private static String filename =
        new StringBuffer().append(Utils.getGwlmEtc()).append("/deployed.config").toString();
    private ResourceDomainDescriptor rdd;
    private Workload[] wklds;
    
    public DeployedConfigFile(String myHostName) {
        hostName = myHostName;
    }
    
    /**
     * The fields are cleared first and then set to the arguments after the attempt, whether or not
     * saving succeeded.
     */
    public void write(String cms, ResourceDomainDescriptor myRdd,
        Workload[] myWklds) {
        cmsHost = null;
        rdd = null;
        wklds = null;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(filename)));
            // The order written here must match the casts in read.
            oos.writeObject(cms);
            oos.writeObject(myRdd);
            oos.writeObject(myWklds);
            oos.flush();
        } catch (IOException ioe) {
            Log.warning(MessageKey.NODE_ERROR_SAVING_DEPLOYED_SRD, 
                new Object[] { hostName }, ioe);
            // Removes the partly written file so a later read cannot load a truncated record.
            new File(filename).delete();
        } finally {
            Utils.closeNoThrow(oos);
        }
        cmsHost = cms;
        rdd = myRdd;
        wklds = myWklds;
    }
    
    /**
     * Leaves the fields null when the file is missing or cannot be parsed.
     */
    public void read() {
        cmsHost = null;
        rdd = null;
        wklds = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(filename)));
            cmsHost = (String)ois.readObject();
            rdd = (ResourceDomainDescriptor)ois.readObject();
            wklds = (Workload[])ois.readObject();
        } catch (Exception e) {
            // A missing file is expected before the first save and is ignored silently. Any other
            // failure, such as a bad cast or a corrupt stream, is logged and the file is deleted.
            if (!(e instanceof FileNotFoundException)) {
                Log.fine("Problem reading the saved deployed config file", e);
                new File(filename).delete();
            }
        } finally {
            Utils.closeNoThrow(ois);
        }
        // Covers a missing file, a corrupt file, or a stored null host. Rewriting nulls leaves a
        // valid, empty record on disk.
        if (cmsHost == null) {
            write(null, null, null);
        }
    }
    
    public ResourceDomainDescriptor getRdd() {
        return rdd;
    }
    
    public Workload[] getWklds() {
        return wklds;
    }
    
    public String getCmsHost() {
        return cmsHost;
    }
    
}
