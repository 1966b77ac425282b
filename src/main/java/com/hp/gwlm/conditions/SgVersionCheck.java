/*
 * Checks that the installed Serviceguard version reported by /usr/sbin/cmversion is at least
 * 11.16, but only when some workload policy uses a Serviceguard condition. validate scans the
 * workloads, runs the command, and parses the major and minor numbers. It returns null when
 * nothing is wrong and a list of message texts otherwise. setCmd swaps the command runner used by
 * validate.
 */
package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgVersionCheck {

	private ProcUtil cmd;
	
	public SgVersionCheck() {
		String args[] = {"/usr/sbin/cmversion"};
		cmd = new ProcUtil(args);
	}

	
	
	
	public List validate(final Workload[] wklds) {
		
		
		// Does any workload use a Serviceguard condition?
		boolean hasSgClause = false;
		// The labeled break ends all three loops at the first Serviceguard clause; a null array
		// skips the scan, so validate returns null.
		outerloop: 
			for (int i = 0;  wklds != null && i < wklds.length; i++) {
				PolicyDescriptor[] pds = wklds[i].getPolicyDescriptors();
				for (int j = 0; j < pds.length; j++) {
					if (PDTypes.isConditional(pds[j])) {
						ConditionalPD cpd = (ConditionalPD) pds[j];
						final ConditionClause[] cc = cpd.getConditions();
						for (int k = 0; k < cc.length; k++) {
							if (ConditionTypes.isSgCondition(cc[k])) {
								hasSgClause = true;
								break outerloop;
							}
						}
					}
				}
			}
		
		if (!hasSgClause) return null;
		
		// Invoke cmversion command
		int exitStatus[] = new int[1];
		// Exit status arrives through the one-element array.
		String stdout = cmd.run(exitStatus);
		
		List errMsgs = new ArrayList();

		
		// Missing output or a nonzero exit logs stdout and stderr at fine level and yields one
		// error.
		if (stdout == null || exitStatus[0] != 0) {
			Log.fine(stdout);
			Log.fine(cmd.getStderr());
			errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_NO_SG_VERSION));
			return errMsgs;
		}

		// The cmversion command returned output---check it out.
		final String ver = stdout.trim();
		// Output "A.11.18.00" gives major 11 and minor 18; find also accepts surrounding text.
		final String regexp = "[A-Z]\\.(\\d+)\\.(\\d+)\\.(\\d+)"; 
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(ver);
		if (!m.find() || m.group(1) == null || m.group(2) == null) {
			errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_NO_SG_VERSION));
			return errMsgs;
		}
		
		int major;
		int minor;
		// Digit runs too long for an int throw NumberFormatException.
		try {
			major = Integer.valueOf(m.group(1));
			minor = Integer.valueOf(m.group(2));
		} catch (NumberFormatException ne) {
			errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_NO_SG_VERSION));
			return errMsgs;
		}
		
		// Version 11.15 fails, while 11.16 and 12.0 pass; the trimmed output goes into the
		// message.
		if (major < 11  ||  (major == 11 && minor < 16)) {
			errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_INVALID_SG_VERSION, new Object[]{ver}));
			return errMsgs;
		}
		
		return null;
	}

	/**
	 * Package-private, so code in this package can supply a different runner.
	 */
	void setCmd(ProcUtil newCmd) {
		cmd = newCmd;
	}
	
}
