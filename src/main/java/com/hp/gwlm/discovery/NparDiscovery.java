/*
 * Builds the hardware-partition level of the container tree. When the npar interface reports
 * support, it reads the partition's id, CPU limits, hostname, name and capacity-on-demand flags.
 * It merges these with any matching managed container into a descriptor and adds that descriptor
 * as a new child of the parent tree. In both cases OsDiscovery then runs under the resulting node,
 * so the OS level sits beneath the npar node when one exists and directly beneath the parent
 * otherwise.
 */
package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformNparInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;

class NparDiscovery
{
    /**
     * Node handed to OsDiscovery: the new npar node, or the parent itself when npars are
     * unsupported.
     */
    private MultiwayTree mynode;

    NparDiscovery(
            PlatformSession session, 
            MultiwayTree parentTree, 
            Collection managedCntrs) throws PlatformException
    {
        PlatformNparInf platformNpar = Platform.npar(session);
        PlatformOsInf platformOs = Platform.os(session);

        if (platformNpar.isSupported())
        {
            // One-element arrays act as out-parameters that discoverCpu fills with the minimum,
            // maximum and current CPU counts.
            long[] min = new long[1];
            long[] max = new long[1];
            long[] cur = new long[1];
    
            ContainerDescriptor parentcd = (ContainerDescriptor)
                    parentTree.getUserObject();
            String parentId = parentcd.getNativeId();
    
            String nativeId = platformNpar.discoverNativeId();
            // Called before the CPU query and before the ICAP and TiCAP flags are read near the
            // end.
            platformNpar.updateIcapStatus();
            platformNpar.discoverCpu(min, max, cur);
            String hostname = platformOs.discoverHostname();
            String name = platformNpar.discoverName();
            String type = "npar";
            
            new BasicResource(0.0, 0.0);
            BasicResource minbr = new BasicResource(
                    min[0], 0.0);
            BasicResource maxbr = new BasicResource(
                    max[0], 0.0);
            BasicResource curbr = new BasicResource(
                    cur[0], 0.0);
    
            // Looks up a managed container matching this npar by type, hostname and native id, and
            // hands the result to buildCD.
            ContainerDescriptor managedCD = DiscoveryUtil.matchManaged(
                    managedCntrs, 
                    type, 
                    hostname, 
                    nativeId);
            // parentId is stored in the descriptor so it points back to the container it was found
            // under.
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
            mycd.setIcapSupported(platformNpar.isIcapSupported());
            mycd.setTicapSupported(platformNpar.isTicapSupported());
            mynode = new MultiwayTree(mycd);
            parentTree.add(mynode);
        }
        else
        {
            // No npar node is added, so the OS node attaches straight to the caller's parent.
            mynode = parentTree;
        }
        // Constructed only for its side effect of adding the OS subtree under mynode.
        new OsDiscovery(session, mynode, managedCntrs);
    }
}
