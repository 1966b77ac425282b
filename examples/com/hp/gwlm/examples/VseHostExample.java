package com.hp.gwlm.examples;

import com.hp.vse.datamgr.repository.VSEFactory;
import com.hp.vse.datamgr.repository.VSELicense;
import com.hp.vse.datamgr.repository.VSELicenseManager;
import com.hp.vse.datamgr.repository.VSEPolicy;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSERepositoryManager;
import com.hp.vse.datamgr.repository.VSEWorkload;

import java.net.InetAddress;

/**
 * Does the part HP VSE management plays with the gWLM plug-in
 * <code>com.hp.gwlm.vse</code>, against a running CMS and agent: loads the
 * plug-in through {@link VSEFactory#getFactory()}, builds and stores a
 * workload, lists the workloads with their policies, SRDs, host names,
 * containers and states, deletes the new workload, and asks the agent for
 * its licence and version.
 * <p>
 * Usage: <code>VseHostExample [host]</code> (default: this host).
 */
public class VseHostExample {

    private VseHostExample() {
    }

    /**
     * Runs the example.
     * @param args the host of the workload and of the agent asked (optional)
     * @throws Exception when a plug-in call fails
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0]
            : InetAddress.getLocalHost().getHostName();
        VSEFactory factory = VSEFactory.getFactory();
        VSERepositoryManager repo = factory.create();

        VSEWorkload wkld = factory.createWorkloadBuilder()
            .setName("vse_example").setDescription("made by VseHostExample")
            .setHostname(host).addUser("root").create();
        long id = repo.storeWorkload(wkld);
        System.out.println("stored workload " + id + ", warnings: "
                           + repo.getValidationWarnings().length);

        VSEWorkload[] all = repo.findAllWorkloads();
        for (int i = 0; i < all.length; i++) {
            long wid = all[i].getID();
            System.out.println("workload " + wid + " " + all[i].getName()
                + ": host " + all[i].getHostname()
                + ", container host '" + repo.findHostnameForWkld(wid)
                + "', native id '" + repo.findCompNativeIDForWkld(wid)
                + "', type '" + repo.findCompTypeForWkld(wid) + "'"
                + ", deployed " + all[i].isDeployed()
                + ", managed by gWLM " + all[i].isManagedByGwlm());
            VSEPolicy[] pols = repo.findPoliciesForWkld(wid);
            for (int j = 0; j < pols.length; j++) {
                System.out.println("  policy " + pols[j].getID() + " "
                                   + pols[j].getName());
            }
            String[] srds = repo.findSRDIDForWkld(wid);
            String[] states = repo.findSRDStateForWkld(wid);
            for (int j = 0; j < srds.length; j++) {
                System.out.println("  SRD " + srds[j] + " " + states[j]);
            }
        }
        System.out.println("workloads on " + host + ": "
                           + repo.findWorkloadByHost(host).length);

        repo.deleteWorkload(repo.findWorkloadByID(id));
        System.out.println("deleted workload " + id + ", now found: "
                           + repo.findWorkloadByID(id));

        VSELicenseManager lm = factory.createLicenseMgr();
        try {
            VSELicense lic = lm.getLicense(host);
            System.out.println("licence " + lic.getProductID() + " on "
                               + host + ": valid " + lic.isValid());
        } catch (VSERepositoryException e) {
            System.out.println("licence on " + host + " refused: "
                               + e.getMessage());
        }
        System.out.println("agent version on " + host + ": "
                           + lm.getVersion(host).getVersion());
    }
}
