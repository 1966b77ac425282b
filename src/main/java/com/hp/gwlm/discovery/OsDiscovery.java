/*
 * Builds the operating-system level under a parent node and classifies it as a VM host, a virtual
 * partition or a plain OS, in that order of precedence. It adds one descriptor node for it. CPU
 * minimum and maximum come from the matching platform call, or partly from the parent's limits
 * when the parent is an npar. The capacity-on-demand flags are copied from the parent. After
 * adding the node it chains to child discovery: VMs under a VM host; otherwise processor sets,
 * fair-share groups only when no psets were added, then MRGs. The session's diagnostics are
 * attached last.
 */
package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformHpvmhostInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.PlatformVparInf;

import java.util.Collection;
import java.util.logging.Level;

class OsDiscovery
{

    OsDiscovery(
            PlatformSession session,
            MultiwayTree parentTree,
            Collection managedCntrs) throws PlatformException
    {
        long[] min = new long[1];
        long[] max = new long[1];
        long[] cur = new long[1];

        // Discover Os
        PlatformVparInf platformVpar = Platform.vpar(session);
        PlatformHpvmhostInf platformHpvmhost = Platform.hpvmhost(session);
        PlatformOsInf platformOs = Platform.os(session);

        String hostname = platformOs.discoverHostname();

        ContainerDescriptor parentcd = (ContainerDescriptor)
                parentTree.getUserObject();
        String parentId = parentcd.getNativeId();
        String parentType = parentcd.getType();

        String type;
        String name;
        String nativeId;
        // The parent's CPU limits are considered only under an npar parent, and the vpar branch
        // clears this flag again.
        boolean useParentMinMax = parentType.equals("npar");
        // Defaults are the parent's CPU limits; they survive only while useParentMinMax stays
        // true.
        double newMin  = parentcd.getMinimum().get("CPU");
        double newMax  = parentcd.getMaximum().get("CPU");

        // hpvmhost takes precedence over vpar
        if (platformHpvmhost.isSupported())
        {
            type = "hpvmhost";
            name = platformHpvmhost.discoverName();
            nativeId = platformHpvmhost.discoverNativeId();
            // The VM host call returns the current CPU count and fills only min and max.
            cur[0] = platformHpvmhost.discoverCpu(min, max);
            if (useParentMinMax) 
            { 
                // Under an npar with parent minimum 2 and host minimum 4, the minimum becomes 4,
                // while the maximum stays the npar's maximum.
                newMin = Math.max(min[0], newMin); // Take max of min values
            }
        }
        else if (platformVpar.isSupported())
        {
            type = "vpar";
            name = platformVpar.discoverName();
            nativeId = platformVpar.discoverNativeId();
            platformVpar.discoverCpu(min, max, cur);
            // A vpar always reports its own limits, even when it sits inside an npar.
            useParentMinMax = false;
        }
        else
        {
            type = "os";
            name = hostname;
            nativeId = platformOs.discoverNativeId();
            platformOs.discoverCpu(min, max, cur);
        }
        // Example: a plain OS under a non-npar parent takes min and max straight from
        // platformOs.discoverCpu, and the parent's values are discarded.
        if (!useParentMinMax)
        {
            newMin = min[0];
            newMax = max[0];
        }
        
        BasicResource minbr = new BasicResource(
                newMin, 0.0);
        BasicResource maxbr = new BasicResource(
                newMax, 0.0);
        BasicResource curbr = new BasicResource(
                cur[0], 0.0);

        ContainerDescriptor managedCD = DiscoveryUtil.matchManaged(
                managedCntrs,
                type,
                hostname,
                nativeId);
        ContainerDescriptor mycd = DiscoveryUtil.buildCD(
                managedCD,
                minbr,
                maxbr,
                curbr,
                name,
                hostname,
                type,
                nativeId,
                parentId);

        // The flags come from the parent, which under an npar means the npar's ICAP and TiCAP
        // support.
        mycd.setIcapSupported(parentcd.isIcapSupported());
        mycd.setTicapSupported(parentcd.isTicapSupported());
        MultiwayTree mynode = new MultiwayTree(mycd);

        // The node is attached before child discovery runs, so every child found below is added
        // beneath mynode.
        parentTree.add(mynode);

        // pass discovery down to its children
        if (type ==  "hpvmhost")
        {
            // Pass discovery on to VMs
            new HpvmDiscovery(session, mynode, managedCntrs);

            // Suppress sub-partition discovery
            // but add the INFO message to the os itself

            mycd.addDiagnostic(new Diagnostic(
                Level.INFO,
                MessageKey.SUBOS_DISCOVERY_SUPPRESSED,
                null));

        }
        else
        {
            // Pass discovery on to its children
            new PsetDiscovery(session, mynode, managedCntrs);

            // If there are no processor sets, see if there
            // are fair share schedulers
            if (mynode.getChildren().length == 0)
            {
                // Reached only when PsetDiscovery added no child. When psets exist, fair-share
                // discovery instead runs inside the default pset.
                new FssDiscovery(session, mynode, managedCntrs);
            }

            // Even if we found processor sets add 
            // discovery for MRGs
            new MrgDiscovery(session, mynode, managedCntrs);
        }

        // Collected after all child discovery, so the diagnostics include whatever the session
        // gathered during those calls.
        mycd.addDiagnostics(session.getDiagnostics());
    }
}
