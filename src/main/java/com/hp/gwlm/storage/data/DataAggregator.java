package com.hp.gwlm.storage.data;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.storage.utils.SampleTransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A DataAggregator aggregates and caches data.  It creates samples from
 * aggregated descriptors.
 *
 */
public class DataAggregator {

    // Aggregation method to use.
    private Aggregator meth = null;

    // Relationships between ResourceDomain.ids and ContainerDescriptor.ids.
    private MultiMap rdcdMap = null;

    // Relationships between ContainerDescriptor.ids and PolicyDescriptor.ids.
    private MultiMap cdpdMap = null;

    // Occupants of the relationship set based on their ids.
    private MultiMap rdMap = null;
    private MultiMap cdMap = null;
    private MultiMap pdMap = null;

    /**
     * Constructor.
     * @param meth Aggregation method
     */
    public DataAggregator(Aggregator meth) {
        this.meth = meth;
        this.rdcdMap = new MultiMap();
        this.cdpdMap = new MultiMap();
        this.rdMap = new MultiMap();
        this.cdMap = new MultiMap();
        this.pdMap = new MultiMap();
    }

    /**
     * Add descriptors.
     * @param rds Resource domain descriptors.
     */
    public void add(ResourceDomainDescriptor[] rds) {

        for (int i = 0; i < rds.length; i++) {
            add(rds[i]);
        }
    }

    /**
     * Add descriptor.
     * @param rd Resource domain descriptor.
     */
    public void add(ResourceDomainDescriptor rd) {

        // Ids are turned into strings so that they can be MultiMap keys. Repeated ids collect all
        // their descriptors rather than replacing earlier ones.
        String rdid = String.valueOf(rd.getID());
        this.rdMap.put(rdid, rd);

        ContainerDescriptor[] cds = rd.getContainerDescriptors();
        for (int i = 0; i < cds.length; i++) {
            String cdid = String.valueOf(cds[i].getID());
            // Every container descriptor is kept, even when the relationship itself is a
            // duplicate, so later aggregation sees all reports for the id.
            this.cdMap.put(cdid, cds[i]);

            // Avoid duplicate resource domain / container relationships.
            if (!this.rdcdMap.containsValue(rdid, cdid)) {
                this.rdcdMap.put(rdid, cdid);
            }

            PolicyDescriptor[] pds = cds[i].getPolicyDescriptors();
            for (int j = 0; j < pds.length; j++) {
                // Policy keys are qualified by their container id, so the same policy id under
                // different containers stays separate; container 7 with policy 3 gives the key
                // "7:3".
                String pdid = new StringBuffer().append(
                    cdid).append(':').append(String.valueOf(pds[j].getID()
                )).toString();
                this.pdMap.put(pdid, pds[j]);

                // Avoid duplicate container / policy relationships.
                if (!this.cdpdMap.containsValue(cdid, pdid)) {
                    this.cdpdMap.put(cdid, pdid);
                }
            }
        }
    }

    /**
     * Aggregate all data.
     * @return Sample transports containing aggregate data.
     */
    public SampleTransport[] aggregate() {

        Date min = null;
        Date max = null;
        Date cur = null;

        // Resource domain descriptors have timestamps representing when their
        // data was generated; find the earliest and latest of them.
        ResourceDomainDescriptor rd = null;
        Iterator iter = this.rdMap.values().iterator();
        while (iter.hasNext()) {

            rd = (ResourceDomainDescriptor) iter.next();
            cur = new Date(rd.getTimeStamp());

            // Ties also move min and max, so after the loop both refer to the last descriptor with
            // that timestamp.
            if (min == null || cur.before(min) || cur.equals(min)) {
                min = cur;
            }
            if (max == null || cur.after(max) || cur.equals(max)) {
                max = cur;
            }
        }

        // No usable range from the timestamps alone.
        if (max == null || min == null || min == max) {

            // With a single descriptor, use its interval as the range length.
            if (this.rdMap.values().size() == 1) {
                // rdMap.values() returns every stored descriptor, not one per id. A single value
                // therefore means exactly one add() call in total.
                rd = (ResourceDomainDescriptor) this.rdMap.values().get(0);
                // For example, a timestamp of 1000 with an interval of 300 gives the range 1000 to
                // 1300.
                max = new Date(max.getTime() + rd.getInterval());
            }
            else {

                // Don't aggregate data that is out of scope.
                return new SampleTransport[0];
            }
        }

        return aggregate(new DateRange(min, max));
    }

    /**
     * Aggregate all data in a date range.
     * @param date Date range.
     * @return Sample transports containing aggregate data.
     */
    public SampleTransport[] aggregate(DateRange date) {

        List rval = new ArrayList();
        // Only resource domains that have at least one container relationship are visited. A
        // domain with no containers yields no sample.
        Iterator rdIter = this.rdcdMap.keySet().iterator();
        while (rdIter.hasNext()) {

            String rdKey = (String) rdIter.next();
            Iterator cdIter = this.rdcdMap.get(rdKey).iterator();
            while (cdIter.hasNext()) {

                String cdKey = (String) cdIter.next();
                Iterator pdIter = this.cdpdMap.get(cdKey).iterator();
                while (pdIter.hasNext()) {

                    String pdKey = (String) pdIter.next();

                    // These lists hold every descriptor added under the id across all add() calls.
                    // Identifiers come from the first one, while the aggregated values cover the
                    // whole list.
                    List rds = this.rdMap.get(rdKey);
                    // cdMap is keyed by container id alone. A container id that appears under two
                    // resource domains therefore contributes its descriptors to the samples of
                    // both domains.
                    List cds = this.cdMap.get(cdKey);
                    List pds = this.pdMap.get(pdKey);

                    // Reference one of each.
                    PolicyDescriptor pd = (PolicyDescriptor) pds.get(0);
                    ContainerDescriptor cd = (ContainerDescriptor) cds.get(0);
                    ResourceDomainDescriptor rd =
                        (ResourceDomainDescriptor) rds.get(0);

                    // One sample is produced for each resource domain, container and policy triple
                    // reachable through rdcdMap and cdpdMap.
                    rval.add(new SampleTransport(
                        cd.getWkldID(),
                        rd.getID(),
                        cd.getID(),
                        pd.getID(),
                        pd.getActive().getID(),
                        date,
                        this.meth.aggregate(getEntitlements(cds)),
                        this.meth.aggregate(getUtilizations(cds)),
                        this.meth.aggregate(getSizes(cds)),
                        this.meth.aggregate(getTargets(pds)),
                        this.meth.aggregate(getReadings(pds)),
                        this.meth.aggregate(getRequests(pds))
                    ));
                }
            }
        }

        return SampleTransport.toArray(rval);
    }

    /**
     * Clear aggregator of all data.
     */
    public void clear() {
        // All five maps are cleared together. aggregate() looks up every id in rdcdMap and cdpdMap
        // in the occupant maps, so they must stay in step.
        this.rdcdMap.clear();
        this.cdpdMap.clear();
        this.rdMap.clear();
        this.cdMap.clear();
        this.pdMap.clear();
    }

    /**
     * Return the entitlements in ContainerDescriptors.
     * @param cds Container Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getEntitlements(List cds) {

        // The resulting array follows the order in which descriptors were added, which is the
        // order the Aggregator receives.
        List rval = new ArrayList();
        Iterator iter = cds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((ContainerDescriptor)iter.next()).getEntitlement()
            );
        }
        return BasicResource.toArray(rval);
    }

    /**
     * Return the utilizations in ContainerDescriptors.
     * @param cds Container Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getUtilizations(List cds) {

        List rval = new ArrayList();
        Iterator iter = cds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((ContainerDescriptor)iter.next()).getUtilization()
            );
        }
        return BasicResource.toArray(rval);
    }

    /**
     * Return the sizes in ContainerDescriptors.
     * @param cds Container Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getSizes(List cds) {

        List rval = new ArrayList();
        Iterator iter = cds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((ContainerDescriptor)iter.next()).getSize()
            );
        }
        return BasicResource.toArray(rval);
    }

    /**
     * Return the targets in PolicyDescriptors.
     * @param pds Policy Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getTargets(List pds) {

        List rval = new ArrayList();
        Iterator iter = pds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((PolicyDescriptor)iter.next()).getTarget()
            );
        }
        return BasicResource.toArray(rval);
    }

    /**
     * Return the readings in PolicyDescriptors.
     * @param pds Policy Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getReadings(List pds) {

        List rval = new ArrayList();
        Iterator iter = pds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((PolicyDescriptor)iter.next()).getReading()
            );
        }
        return BasicResource.toArray(rval);
    }

    /**
     * Return the requests in PolicyDescriptors.
     * @param pds Policy Descriptors.
     * @return Array of BasicResource.
     */
    private BasicResource[] getRequests(List pds) {

        List rval = new ArrayList();
        Iterator iter = pds.iterator();
        while (iter.hasNext()) {
            rval.add(
                ((PolicyDescriptor)iter.next()).getRequest()
            );
        }
        return BasicResource.toArray(rval);
    }
}
