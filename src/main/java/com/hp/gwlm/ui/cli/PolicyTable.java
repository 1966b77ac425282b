/*
 * Prints fixed-width text tables of CPU target, measured and request values for policies to
 * standard output. A caller first calls one header overload, which titles the table by a policy,
 * workload or shared resource domain and names the two leading columns. The caller then calls item
 * once per row. Every line, rules included, is laid out by row.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

class PolicyTable {

	/**
	 * The underlines go through the same pad and justify calls as data fields, so they line up
	 * with the columns.
	 */
	private final String  rule  = "________________________________________";
	private final String[]  rules = { rule, rule, rule, rule, rule };

	private void row(String[] field) {

		// Exactly five fields are required. The assert only runs when assertions are enabled;
		// otherwise a shorter array fails with ArrayIndexOutOfBoundsException.
		assert(field.length == 5);

		StringBuffer sbuf = new StringBuffer();

		// The nominal row width is 19+2+19+3×(1+12) = 79 characters.
		sbuf.append( TblUtil.pad( field[0],         19) );
		sbuf.append( "  " );
		sbuf.append( TblUtil.pad( field[1],         19) );
		sbuf.append( " " );
		sbuf.append( TblUtil.justify( field[2],     12) );
		sbuf.append( " " );
		sbuf.append( TblUtil.justify( field[3],     12) );
		sbuf.append( " " );
		sbuf.append( TblUtil.justify( field[4],     12) );

		System.out.println( sbuf );
	}

	private void header(String key1, String key2) {

		String[] flds = new String[5];

		flds[0] = key1;
		flds[1] = key2;
		flds[2] = Utils.getMessageText(MessageKey.CLI_TBL_TARGET,null);
		flds[3] = Utils.getMessageText(MessageKey.CLI_TBL_MEASURED,null);
		flds[4] = Utils.getMessageText(MessageKey.CLI_TBL_REQUEST,null);

		// A blank line separates each table from earlier output.
		System.out.println();
		row(flds);
		row(rules);
	}

	void header(PolicyDescriptor pd) {
		System.out.println("Policy: "+pd.getName());
		header("Shared Resource Domain", "Workload");
	}

	void header(Workload wl) {
		System.out.println("Workload: "+wl.getName());
		header("Policy", "Shared Resource Domain");
	}

	void header(ResourceDomainDescriptor rdd) {
		System.out.println("Shared Resource Domain: "+rdd.getName());
		header("Policy", "Workload");
	}

	/**
	 * name1 and name2 fill the first two columns, in the order the chosen header named them.
	 */
	void item(PolicyDescriptor pd, String name1, String name2) {
		String[] flds = new String[5];
	
		flds[0] = name1;
		flds[1] = name2;
		
		// Fixed policies show cores and Utilization or OwnBorrow policies show percent. Any other
		// type shows a bare number, padded to a similar width.
		String patt = "0.00      ";
		String cpuPatt = "0.00 Cores";
		String pctPatt = "0.00 '%'    ";
		String pdType = pd.getActive().getType();
		if (pdType.equals("Fixed")){
			patt = "0.00 Cores";
		}else if (pdType.equals("Utilization")
				|| pdType.equals("OwnBorrow")){
			patt = "0.00 '%'    ";
		}
		
	    flds[2] = TblUtil.formatDecimal( patt,     pd.getTarget().get("CPU") );
         
        flds[3] = TblUtil.formatDecimal( patt,     pd.getReading().get("CPU") );

	    // The request column always uses the cores pattern, whatever the policy type, and all
	    // three columns read only the CPU entry.
	    flds[4] = TblUtil.formatDecimal( cpuPatt, pd.getRequest().get("CPU") );	    

		row(flds);
	}

}
