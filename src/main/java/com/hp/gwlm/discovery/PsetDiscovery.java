/*
 * Adds one child node per processor set under the parent, and does nothing when psets are
 * unsupported. Pset ids are walked with discoverFirst and discoverNext until the end marker -2.
 * Each pset gets its CPU limits, a descriptor named by its decimal id, and the parent's
 * capacity-on-demand flags. The default pset 0 additionally runs fair-share discovery beneath its
 * own node.
 */
package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformPsetInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;

class PsetDiscovery
{
    PsetDiscovery(
            PlatformSession session,
            MultiwayTree parentTree,
            Collection managedCntrs) throws PlatformException
    {
        PlatformPsetInf platformPset = Platform.pset(session);
        PlatformOsInf platformOs = Platform.os(session);

        // Returning here adds no children, which lets OsDiscovery see an empty node and run
        // fair-share discovery on the OS itself.
        if (!platformPset.isSupported())
        {
            return;
        }
        // These out-parameter arrays are reused for every pset, and each discoverCpu call
        // overwrites them.
        long[] min = new long[1];
        long[] max = new long[1];
        long[] cur = new long[1];

        String hostname = platformOs.discoverHostname();

        // If the first id is already -2, the loop below never runs and no pset node is added.
        long psetid = platformPset.discoverFirst();

        ContainerDescriptor parentcd = (ContainerDescriptor)
                parentTree.getUserObject();
        String parentId = parentcd.getNativeId();


        // -2 marks the end of the pset list
        while (psetid != -2L)
        {
            // Fills min, max and current CPU counts for this pset id only.
            platformPset.discoverCpu(psetid, min, max, cur);
            BasicResource minbr = new BasicResource(
                    min[0], 0.0);
            BasicResource maxbr = new BasicResource(
                    max[0], 0.0);
            BasicResource curbr = new BasicResource(
                    cur[0], 0.0);
            String type = "pset";
            // The decimal id, for example pset 3 becomes "3", serves as native id, managed-match
            // key and display name.
            String nativeId = Long.toString(psetid);
            ContainerDescriptor managedCD = DiscoveryUtil.matchManaged(
                    managedCntrs,
                    type,
                    hostname,
                    nativeId);
            //-- determine what the name of the pset should be
            String cdname = nativeId;
            ContainerDescriptor cd = DiscoveryUtil.buildCD(
                    managedCD,
                    minbr,
                    maxbr,
                    curbr,
                    cdname,
                    hostname,
                    type,
                    nativeId,
                    parentId
            );
            // Psets inherit the ICAP and TiCAP flags from the OS node above them.
            cd.setIcapSupported(parentcd.isIcapSupported());
            cd.setTicapSupported(parentcd.isTicapSupported());
            MultiwayTree mynode = new MultiwayTree(cd);

            parentTree.add(mynode);
            // Fair-share discovery runs beneath pset 0 only, and every other pset gets no
            // fair-share children.
            if (psetid == 0)
            {
                //
                // This is the default pset (pset 0). The only case of
                // Fss children is when they are inside the Default pset.
                //
                new FssDiscovery(session, mynode, managedCntrs);
            }
            // Now that we've done the operation, move next
            psetid = platformPset.discoverNext(psetid);
        }
    }
}
