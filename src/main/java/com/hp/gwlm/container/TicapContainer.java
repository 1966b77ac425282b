package com.hp.gwlm.container;

import com.hp.gwlm.arbiter.ArbiterPriorities;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformNparInf;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.util.Log;

/**
 * The temporary instant capacity (TiCAP) of an nPar, as a container of the SRD.
 *<p>
 * Its size is the TiCAP that is not in use: the arbiter gives it CPUs by the one
 * policy it holds, whose request (see setRequest) is served at the priority of the
 * TiCAP control state, so policies that rank before it use TiCAP and the rest stays
 * inactive. Resizing only records the new size; nothing is activated here.
 *</p>
 */
public class TicapContainer extends AbstractContainer implements ContainerMgr {

    static final String TICAP_PD_NAME = "TiCAP";

    /** The TiCAP CPUs of the nPar. */
    private final BasicResource ticapConfig;


    /**
     * @param cd descriptor of the TiCAP container (made from the nPar's)
     * @param newInterval sampling interval
     * @param ticapControlState ResourceRequest TICAP_MODE_* of the SRD
     * @throws UnsupportedContainerException if the nPar has no TiCAP CPUs.
     */
    public TicapContainer(ContainerDescriptor cd, long newInterval, int ticapControlState)
            throws UnsupportedContainerException {
        int cpus = 0;
        try {
            PlatformNparInf npar = Platform.npar();
            if (npar.isTicapSupported()) {
                cpus = npar.discoverIcapCpus();
            }
        } catch (PlatformException e) {
            Log.finest("TiCAP discovery failed", e);
        }
        if (cpus <= 0) {
            throw new UnsupportedContainerException("TiCAP");
        }
        interval = newInterval;
        ticapConfig = new BasicResource(cpus);
        size = ticapConfig;

        BasicResource zero = new BasicResource();
        PolicyDescriptor pd;
        try {
            pd = PDFactory.create(TICAP_PD_NAME, PDTypes.OWN_BORROW, null,
                    new Integer(getPriority(ticapControlState)), zero,
                    zero, zero, ticapConfig, PolicyDescriptor.DEFAULT_WEIGHT, zero, null, null);
        } catch (Exception e) { // an OwnBorrow policy is always made
            throw new IllegalStateException(e.toString());
        }
        descriptor = new ContainerDescriptor(cd, cd.getName(), zero, ticapConfig, size,
                System.currentTimeMillis());
        descriptor = new ContainerDescriptor(descriptor, new PolicyDescriptor[]{
            pd.replicate(descriptor.getTimeStamp(), zero, ticapConfig)});
        logStartUp();
    }


    /**
     * Maps the control state to the arbitration priority of the TiCAP container's request.
     */
    static int getPriority(int ticapControlState) {
        switch (ticapControlState) {
            case PolicyDescriptor.TICAP_MODE_ALL:
                return ArbiterPriorities.TICAP_ALL_MODE_PRIORITY;
            case PolicyDescriptor.TICAP_MODE_FAIR:
                return ArbiterPriorities.TICAP_FAIR_MODE_PRIORITY;
            case PolicyDescriptor.TICAP_MODE_SCROOGE:
                return ArbiterPriorities.TICAP_SCROOGE_MODE_PRIORITY;
            default:
                return ArbiterPriorities.TICAP_OFF_MODE_PRIORITY;
        }
    }


    /**
     * @return the TiCAP CPUs of the nPar, used and unused.
     */
    public BasicResource getTicapConfig() {
        return ticapConfig;
    }


    /**
     * Sets the amount of TiCAP the container asks to keep unused (negative amounts count as 0).
     */
    public synchronized void setRequest(BasicResource request) {
        PolicyDescriptor pd = descriptor.getPolicyDescriptors()[0];
        long now = System.currentTimeMillis();
        descriptor = new ContainerDescriptor(descriptor, new PolicyDescriptor[]{
            pd.replicate(now, pd.getReading(), request.max(new BasicResource()))});
    }
}
