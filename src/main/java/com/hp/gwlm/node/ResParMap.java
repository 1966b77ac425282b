/*
 * Rebuilds this host's resource-partition map file and re-creates SRP workloads around that
 * rewrite. write first removes the existing SRP workloads and deletes the old map. It then writes
 * one line per local sub-OS container linked to a workload into a temp file and renames that file
 * into place. As it goes, it gathers pset and fss entries into an SrpCollection, whose init
 * afterwards passes their names, numeric IDs and types to the platform SRP service.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * ResPar map (AKA RPMap)
 */
public class ResParMap {

    final static String RPMAP_FILENAME = Utils.getGwlmVar() + File.separator + "RPmap";

    /**
     * Resolved once in the constructor and left null if the lookup fails; a null value makes every
     * write end with no map file.
     */
    private InetAddress localInet;

    ResParMap() {
        try {
            localInet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            Log.finest("Unable to write ResPar Map file");
        }
    }

    void write(ResourceDomainDescriptor rdd, Workload[] wklds, String cms) {
        File f = new File(RPMAP_FILENAME);
        File tmp = null;
        // Field delimiter
        final String fieldSeparator = "*";
        SrpCollection srpWklds = new SrpCollection();
        // Remove existing SRP workloads before recreating them.
        // They are created again once the new map file is written.
        try {
            if (Platform.srp().isSrpSupported()) {
                Platform.srp().remove();
            }
        } catch (PlatformException e) {
            Log.finest("SRP remove() error", e);
        }
        PrintStream pos = null;
        try {
            f.delete();
            // The old map is already deleted, so returning here leaves no map, and it also skips
            // the SRP re-creation at the end of the method.
            if (localInet == null || cms == null || rdd == null) {
                return;
            }
            // Created in the same directory as the map so the finished file can be renamed into
            // place.
            tmp = File.createTempFile("RPmap", null, new File(Utils.getGwlmVar()));
            pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(tmp)), false, "UTF-8");
            pos.println("1"); // version
            pos.println(cms);

            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            for (int i = 0; i < cds.length; i++) {
                if (ContainerTypes.isSubOS(cds[i].getType())) {
                    InetAddress cInet = InetAddress.getByName(cds[i].getHostName());
                    // Only containers whose host name resolves to this machine's address get a map
                    // line.
                    if (cInet.equals(localInet)) {
                        Workload w = null;
                        // The first workload linked to the container wins; a null or unlinked
                        // workload array leaves w null and the container is skipped.
                        for (int j = 0; wklds != null && j < wklds.length; j++) {
                            if (cds[i].isLinked(wklds[j])) {
                                w = wklds[j];
                                break;
                            }
                        }
                        if (w != null) {
                            srpWklds.add(w.getName(), cds[i].getType(), cds[i].getNativeId());
                            // The line has the form TYPE*nativeId*workloadId*vmId*policy. For
                            // example, pset "3" with workload 7 and policy p1 gives PSET*3*7**p1,
                            // while hpvm "vm1" gives HPVM**7*vm1*p1.
                            StringBuffer sbuf = new StringBuffer();
                            sbuf.append(cds[i].getType().toUpperCase());
                            sbuf.append(fieldSeparator);
                            sbuf.append(cds[i].getType().equals("hpvm") ? "" : cds[i].getNativeId());
                            sbuf.append(fieldSeparator);
                            sbuf.append(w.getID());
                            sbuf.append(fieldSeparator);
                            sbuf.append(cds[i].getType().equals("hpvm") ? cds[i].getNativeId() : "" );
                            sbuf.append(fieldSeparator);
                            PolicyDescriptor[] pds = w.getPolicyDescriptors();
                            // Checked only when assertions are enabled; otherwise the loop joins
                            // every policy name with the separator.
                            assert pds.length == 1;
                            for (int j = 0; j < pds.length; j++) {
                                if (j != 0) sbuf.append(fieldSeparator);
                                sbuf.append(pds[j].getName());
                            }                            
                            pos.println(sbuf.toString());
                        }
                    }
                }
            }
            tmp.renameTo(new File(RPMAP_FILENAME));
            tmp = null;
        } catch (IOException ioe) {
            Log.log(Level.FINE, ioe);
            // On an I/O error the partly written temp file is removed, and no map file remains.
            if (tmp != null) {
                tmp.delete();
            }
        } finally {
            if (pos != null) {
                pos.close();
            }
        }
        // Now that we are done creating map file entries,
        // create the new SRP workloads
        try {
            // Also runs after an I/O error, creating SRP workloads for whatever entries were
            // collected before the failure.
            srpWklds.init();
        } catch (PlatformException e) {
            Log.finest("SRP write failure", e);
            Log.warning(MessageKey.GLANCE_WKLD_FAILURE, new Object[] {}, e);
        }
    }
    
    /** Accumulate names and IDs of added workloads.
     * Ensure that we create SRP workloads
     * for only pset and fss workload containers.
     */
    static class SrpCollection {
        /**
         * Three parallel lists kept in step, so one index describes one workload across all of
         * them.
         */
        private ArrayList wkldNames = new ArrayList();
        private ArrayList types = new ArrayList();
        private ArrayList nativeIDs = new ArrayList();
        
        void add(String name, String type, String nativeID) {
            // Workloads of any other container type are ignored.
            if (type.equals("pset") || type.equals("fss")) {
                wkldNames.add(name);
                types.add(type);
                nativeIDs.add(nativeID);
            }
        }
        
        void init() throws PlatformException {
            if (! Platform.srp().isSrpSupported()) {
                return; // not supported
            }
            // Each native ID must parse as a decimal long. Otherwise Long.valueOf throws
            // NumberFormatException, which write's PlatformException handler does not catch.
            long ids[] = new long[nativeIDs.size()];
            for(int i=0; i<ids.length; i++){
                String s = (String)nativeIDs.get(i);
                Long l = Long.valueOf(s);
                ids[i] = l.longValue();
            }
            Platform.srp().init((String[])wkldNames.toArray(new String[wkldNames.size()]),
                                ids,
                                (String[])types.toArray(new String[types.size()]));
        }
    }
}
