package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;

import java.util.Map;

import junit.framework.TestCase;

/**
 * The arbiter divides an SRD's CPUs among its containers: first each
 * container's minimum, then the policies' requests in priority order, and
 * among requests of one priority in proportion to the policies' weights.
 */
public class HierarchicalArbiterTest extends TestCase {

    /** A pset of 1 to 10 CPUs whose one policy requests the given amount. */
    private static ContainerDescriptor pset(long id, int priority, double weight, double request)
            throws Exception {
        PolicyDescriptor pd = PDFactory.create("p" + id, PDTypes.UTILIZATION, null,
            new Integer(priority), new BasicResource(1), new BasicResource(1), null,
            new BasicResource(10), new BasicResource(weight), new BasicResource(50), null, null);
        pd.assignID(id);
        ContainerDescriptor cd = new ContainerDescriptor(new BasicResource(1), new BasicResource(10),
            new BasicResource(1), id, "c" + id, "localhost", ContainerTypes.PSET);
        // The arbiter reads its request from this copy of the policy.
        cd.attachPolicy(pd.replicate(0, new BasicResource(), new BasicResource(request)));
        return cd;
    }

    private static double cpus(Map alloc, long id) {
        // Allocations are keyed by the container id as a Long; a missing id throws
        // NullPointerException.
        return ((BasicResource) alloc.get(new Long(id))).get("CPU");
    }

    public void testPriorityFirstThenWeight() throws Exception {
        // 10 CPUs against requests of 10, 4 and 10. Pset 2 has priority 1 and gets its 4. The
        // remaining 6 are split by weights 1 and 2, giving 2 and 4.
        ContainerDescriptor[] cds = {pset(1, 2, 1, 10), pset(2, 1, 1, 4), pset(3, 2, 2, 10)};
        Map alloc = new HierarchicalArbiter().allocateResources(cds, null, null, new BasicResource(10));
        assertEquals(4.0, cpus(alloc, 2), 0);   // priority 1 gets all it asks
        assertEquals(2.0, cpus(alloc, 1), 0);   // the other 6 go 1:2 by weight
        assertEquals(4.0, cpus(alloc, 3), 0);
        // The arbiter also records each share on its descriptor as the next entitlement.
        assertEquals(new BasicResource(4.0), cds[1].getNextEntitlement());
    }
}
