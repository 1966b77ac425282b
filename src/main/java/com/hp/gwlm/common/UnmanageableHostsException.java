/*
 * Pairs a bundle-keyed error with an UnmanageableHosts record, and builds its message from the
 * parent's localized text plus one line per repair entry's exception message.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.node.UnmanageableHosts;
import com.hp.gwlm.util.BundleKey;

import java.util.Collection;
import java.util.Iterator;

/**
 * Unreachable or otherwise unmanageable nodes in group prevent
 * requested action to be completed
 */
public class UnmanageableHostsException extends GwlmException {
	private UnmanageableHosts hostInfo;

	public UnmanageableHostsException(BundleKey key,
			UnmanageableHosts hostInfo) {
		super(key);
		this.hostInfo = hostInfo;
	}

	public UnmanageableHosts getUnmanageableHosts() {
		return hostInfo;
	}

	/**
	 * Walks getRepairInfo in iterator order, putting a newline before each entry, so an empty
	 * collection yields only the parent text.
	 */
	public String getLocalizedMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getLocalizedMessage());
		Collection repairs = hostInfo.getRepairInfo();
		Iterator iter = repairs.iterator();
		while (iter.hasNext()) {
			sb.append("\n");
			UnmanageableHosts.RepairInfo repair = (UnmanageableHosts.RepairInfo) iter
					.next();
			sb.append(repair.getException().getLocalizedMessage());
		}
		return sb.toString();
	}

	/**
	 * Delegating makes both methods return the same combined text.
	 */
	public String getMessage() {
		return getLocalizedMessage();
	}
}
