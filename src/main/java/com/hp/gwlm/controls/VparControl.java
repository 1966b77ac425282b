package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.ResourceInfo;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.PartitionInfoInf;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * Container control abstraction for vpar.
 */
class VparControl extends AbstractControl implements ContainerControl {

	private static final BasicResource GRANULARITY = ContainerTypes.getGranularity("vpar");

	private static final PrmLock VPAR_LOCK = PrmLock.getInstance();

	/**
	 * Constructor for vpar container control.
	 * @param cdarray A list of equivalent containers.
	 * @throws IllegalArgumentException Malformed container ID
	 * @throws UnsupportedContainerException Container type not supported locally
	 * @throws AnotherWorkloadManagerException Container managed by another workload manager
	 * @throws PlatformException Platform interface problem
	 */
	VparControl (ContainerDescriptor [] cdarray)
	/**/ throws IllegalArgumentException, UnsupportedContainerException,
	/**/ AnotherWorkloadManagerException, PlatformException {

		super(cdarray, VPAR_LOCK);

		try {

			validateCd(cdarray[0]); // ASSERTING cdarray non-null

			String nativeId = Platform.vpar().discoverNativeId();
			cdarray[0] = new ContainerDescriptor(cdarray[0], nativeId, GRANULARITY);

		} catch (PlatformException ex) {

			super.rollbackCtor();
			throw ex;
		} catch (IllegalArgumentException ex) {

			super.rollbackCtor();
			throw ex;
		}
	}

	/**
	 * Validate container descriptor supplied by user.
	 * @throws IllegalArgumentException Container descriptor is invalid.
	 */
	protected void validateCd(ContainerDescriptor cd)
	/**/ throws IllegalArgumentException {

		long size = (long) cd.getSize().get("CPU");
		if (size <= 0) {
			throw new IllegalArgumentException("Invalid compartment descriptor, size <= 0");
		}
	}

	/**
	 * Concrete method to determine if the container type is supported.
	 * @return True if container type is supported.
	 */
	public boolean concreteIsSupported () {
		return Platform.vpar().isSupported();
	}

	/**
	 * Concrete method to acquire additional resources.
	 * @param newSize Target container size.
	 * @throws PlatformException Error contacting underlying platform.
	 */
	public void concreteAcquireResources (BasicResource newSize)
	/**/ throws PlatformException {

		double currentSize = concreteComputeSize();
		double targetSize = newSize.get("CPU");

		Log.finest("Vpar control acquire; " + "current size: " + currentSize + " --> target size: " + targetSize);

		if(targetSize > currentSize) {
			Platform.vpar().setCpu ((int) Math.round(targetSize));
		}

		Platform.vpar().clearState();
	}

	/**
	 * Concrete method to release resources.
	 * @param newSize Target container size.
	 * @throws PlatformException Error contacting underlying platform.
	 */
	public void concreteReleaseResources (BasicResource newSize)
	/**/ throws PlatformException {

		Platform.vpar().clearState();

		double currentSize = concreteComputeSize();
		double targetSize = newSize.get("CPU");

		Log.finest("Vpar control release; " + "current size: " + currentSize + " --> target size: " + targetSize);

		if(targetSize < currentSize) {
			Platform.vpar().setCpu ((int) Math.round(targetSize));
		}
	}

	/**
	 * Concrete method for adopting processes into an existing compartment.
	 * This always returns successfully for vpar.
	 * @param pid Process ID.
	 * @throws PlatformException Process does not exist, or is not acceptable
	 * into this compartment.
	 */
	public void concreteAdopt(long pid)
	/**/ throws PlatformException {
	}

	/**
	 * Concrete abstract method to compute utilization.
	 * @return Utilization memento.
	 * @throws PlatformException Error contacting underlying platform.
	 */
	UtilizationMemento concreteComputeUtilization()
	/**/ throws PlatformException {

		long[] useful = new long[this.getUtilizationSize()];
		long[] total  = new long[this.getUtilizationSize()];

		Platform.vpar().computeUtilization(useful, total);
		return new UtilizationMemento(useful, total);
	}

	/**
	 * Concrete abstract method to compute the size of the container.
	 * @throws PlatformException Error contacting underlying platform.
	 * @return Size of the container.
	 */
	double concreteComputeSize()
	/**/ throws PlatformException {

		return Platform.vpar().computeSize();
	}

	/**
	 * Computes the size of the utilization arrays used for
	 * utilization sampling.  Combine with 
	 * Platform.computeUtilization(long useful[], long total[]) for
	 * utilization sampling.
	 *
	 * @return	The size of the utilization array.
	 * @throws	PlatformException  Processor information unavailable.
	 */
	private int getUtilizationSize() 
	/**/ throws PlatformException {
		return Platform.vpar().getUtilizationSize();
	}

	/**
	 * Consolidated method that performs checking for and processing of parInfo
	 * @param parInfo Information about partitions (must contain at most one "local" partition)
	 * 
	 * @throws PlatformException
	 */
	protected static ResourceInfo [] processPartitionInfo(Collection parInfo)
	/**/ throws PlatformException {
		// Assumes there exists a "local" vpar/nPar (also true for complexes model)
		//
		ResourceInfo[] ria = new ResourceInfo[parInfo.size()];

		Iterator iter = parInfo.iterator();
		int i = 1; // 0 is reserved for local partition
		boolean local = false;
		while (iter.hasNext())
		{
			PartitionInfoInf par = (PartitionInfoInf) iter.next();

			double sz = par.getSize();

			if (sz < 0.0) // Map < 0 number of cpus to 0 number of cpus 
				sz = 0.0;

			BasicResource szBR = new BasicResource(sz, 0.0);

			ResourceInfo ri = new ResourceInfo(
							par.getName(), 
							null, 
							par.getLocal(), 
							null, 
							null, 
							szBR,
							null,
							false);
			
			if (par.getLocal()) {
				if (local)
					throw new PlatformException(
									MessageKey.PLATFORM_EXCESS_LOCAL_PARTITION_DATA, 
									new Object []{ "vpar" });
				local = true;
				ria[0] = ri;
			}
			else {
				if (i >= ria.length)
					throw new PlatformException(
									MessageKey.PLATFORM_NO_LOCAL_PARTITION_DATA,
									new Object []{ "vpar" });
				ria[i++] = ri;
			}
		}

		return ria;
	}
	/**
	 * Updates information about other partitions on this machine
	 * 
	 * @return ResourceInfo for the discovered partitions
	 */
	public ResourceInfo [] updateProxyData() throws PlatformException
	/**/
	{
		proxyInfo = processPartitionInfo(Platform.vpar().discover());
		return proxyInfo;
	}
	/**
	 * Concrete method to destroy a container; no-op for vpar.
	 * @throws PlatformException A platform exception occurred trying
	 * to destroy the container.
	 */
	void concreteDestruct()
	/**/ throws PlatformException {
	}

	/**
	 * Checks if this is, in fact, the default container.
	 *
	 * @return boolean
	 */
	public boolean isDefault() {
		return true;
	}

	/**
	 * Reset VPAR_LOCK. 
	 * If VPAR_LOCK is held, release it. 
	 * This really only makes sense for testing.
	 * @throws PlatformException Platform problem
	 */
	static synchronized void reset()
	/**/ throws PlatformException {
		VPAR_LOCK.reset();
	}
}
