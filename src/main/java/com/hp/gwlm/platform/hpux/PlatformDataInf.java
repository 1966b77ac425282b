package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.PlatformException;

/**
 * This is the interface for the class that provides machine and partition identification data.
 *   
 */
interface PlatformDataInf {

	String getMachineSerial()  throws PlatformException;
	String getMachineIdent()  throws PlatformException;
	String getPartitionIdent()  throws PlatformException;
}
