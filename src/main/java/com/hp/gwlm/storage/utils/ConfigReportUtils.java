/*
 * Builds the plain-text entries of a configuration report for workloads, policies and shared
 * resource domains, plus change entries that compare a current object with a previous one. Each
 * toReportStr overload writes a header line and indented attribute lines, and the workload version
 * pulls its type, user, application, script and cluster text from the get...Str helpers. The
 * toReportStrDiff overloads reuse those same helpers, so a workload field counts as changed when
 * its rendered text differs. Each diff writes one "old -> new" line per changed field and returns
 * an empty string when nothing changed. Long user, member and alternate-name lists wrap once a
 * line passes 70 characters.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.ui.advrep.Cmd;

/**
 * Declared abstract and holds only static methods, so it is used without creating instances.
 */
abstract class ConfigReportUtils {
    static String getTypeStr(Workload wkld) {
        String typeStr = "";
        // The checks run in a fixed order, so a workload that answers true to more than one check
        // gets the first matching label. A workload matching none of them gets the final fallback
        // label, so the result is never empty.
        if (wkld.isWholeOS())
            typeStr = "Whole OS";
        else if (wkld.isVMGuest())
            typeStr = "VM Guest";
        else if(wkld.isOther())
            typeStr = "Other";
        else
            typeStr = "gWLM-created workload";
        return typeStr;
    }

    /**
     * Joins the users with ", " and starts a new line when the current line grows too long. An
     * empty user array gives an empty string.
     */
    static String getUserStr(Workload wkld) {
        String[] co = wkld.getUsers();
        StringBuffer result = new StringBuffer("");
        int newLineAt = 0;
        if (co.length > 0) {
            result.append(co[0]);
        }
        for (int i = 1; i < co.length; i++) {
            // Line length is measured from newLineAt, the buffer position just after the last
            // inserted indent. If the current line already holds 72 characters, the next name goes
            // after a comma, a line break and nine spaces, and counting restarts there.
            if ((result.length() - newLineAt) > 70) {
                result.append(","
                                + Cmd.NL
                                + "         ");
                newLineAt = result.length();
            } else
                result.append(", ");
            result.append(co[i]);
        }
        return result.toString();
    }

    /**
     * Puts the first application inline and each later one after a line break and six spaces. This
     * matches the six-space indent that toReportStr(Workload) writes before the first entry, so
     * all entries line up.
     */
    static String getApplicationStr(Workload wkld) {
        Application[] co = wkld.getApplications();
        StringBuffer result = new StringBuffer("");
        if (co.length > 0) {
            result.append(toReportStr(co[0]));
        }
        for (int i = 1; i < co.length; i++) {
            result.append(Cmd.NL
                                + "      "
                                + toReportStr(co[i]));
        }
        return result.toString();
    }

    /**
     * Uses the same layout as getApplicationStr, but each entry is one script's name, type and
     * location.
     */
    static String getScriptsStr(Workload wkld) {
        Script[] co = wkld.getScripts();
        StringBuffer result = new StringBuffer("");
        if (co.length > 0) {
            result.append(toReportStr(co[0]));
        }
        for (int i = 1; i < co.length; i++) {
            result.append(Cmd.NL
                                + "      "
                                + toReportStr(co[i]));
        }
        return result.toString();
    }
    
    /**
     * Returns an empty string when the workload has no cluster package. Callers rely on this:
     * toReportStr(Workload) checks first, and the diff compares the two strings directly.
     */
    static String getSGStr(Workload wkld) {
        StringBuffer result = new StringBuffer("");
        StringBuffer meml = new StringBuffer("");
        if(!wkld.hasSGPackage())
            return "";
        result.append("Cluster: "+wkld.getClusterName());
        result.append(", Package: "+ wkld.getPackageName());
        String[] clMem = wkld.getClusterMembers();
        int newLineAt =0;
        if(clMem.length >0){
            // The member list begins on its own line, indented six spaces before "Members: ".
            meml.append("\n      Members: "+clMem[0]);
        }
        for(int i=1;i<clMem.length;i++){
            if((meml.length()-newLineAt)>70){
                // The 15-space continuation indent is 6 spaces plus the 9 characters of "Members:
                // ", so wrapped members line up under the first one.
                meml.append(","+
                            Cmd.NL+
                            "               ");
                newLineAt=meml.length();
            }
            else{
                meml.append(", ");
            }
            meml.append(clMem[i]);
        }
        result.append(meml);
        return result.toString();
    }
    
    /**
     * The argument must be a ConditionalPD, otherwise the casts fail. Its policy array must be at
     * least as long as its condition array, because entry i of each is paired by index.
     */
    static String getConditionalPolicyInfo(PolicyDescriptor pd){
        StringBuffer result = new StringBuffer("");
        ConditionClause cond[] = ((ConditionalPD)pd).getConditions();
        PolicyDescriptor[] pds = ((ConditionalPD)pd).getPolicies();
        // Each pair goes on its own line, starting with the Cmd.NL separator and six spaces.
        // toReportStrDiff(PolicyDescriptor, PolicyDescriptor) depends on that leading prefix. No
        // conditions gives an empty string.
        for(int i=0;i<cond.length;i++)
            result.append(Cmd.NL +
                          "      " +
                          cond[i].getType() +
                          " <-> " + pds[i].getName());
        return result.toString();
    }
    
    /**
     * Returns the string as it should appear in the report given in
     * the configuration.  This is the method used to generate the
     * report, so ultimately this method generates the specification
     * for the configuration report file.
     */
    static String toReportStr(Application app) {
        // The entry starts with the application path. Each alternate name follows after a single
        // space, or after a line break and eight spaces once the line passes 70 characters.
        StringBuffer result = new StringBuffer(app.getPath());
        int newLineAt = 0;
        String[] altNames = app.getAltNames();
        for (int i = 0; i < altNames.length; i++) {
            if ((result.length() - newLineAt) > 70) {
                result.append(Cmd.NL + "        ");
                newLineAt = result.length();
            } else
                result.append(" ");
            result.append(altNames[i]);
        }
        return result.toString();
    }

    /**
     * Returns the string as it should appear in the report given in
     * the configuration.  This is the method used to generate the
     * report, so ultimately this method generates the specification
     * for the configuration report file.
     */
    static String toReportStr(Script script) {
        // Builds one line of the form "Name: ..., Type: ..., Location: ...". The type is
        // "Application Map" when isApplicationMap is true and "User-Defined" otherwise.
        StringBuffer result = new StringBuffer("");
        result.append("Name: " + script.getScript());
        if (script.isApplicationMap())
            result.append(", Type: Application Map");
        else
            result.append(", Type: User-Defined");
        result.append(", Location: " + script.getPath());
        return result.toString();
    }

    /**
     * Returns the string as it should appear in the report given in
     * the configuration.  This is the method used to generate the
     * report, so ultimately this method generates the specification
     * for the configuration report file.
     */
    static String toReportStr(Workload wkld) {

        StringBuffer result = new StringBuffer("");
        StringBuffer type = new StringBuffer("");
        StringBuffer users = new StringBuffer("");

        String[] co = wkld.getUsers();
        Application[] applications = wkld.getApplications();
        Script[] scripts = wkld.getScripts();

        String host = wkld.getHostname();

        // getTypeStr never returns an empty string, so the Type line always appears; the length
        // check below never skips it.
        type.append("    Type : " + getTypeStr(wkld));

        if (co.length > 0)
            users.append("    Users: " + getUserStr(wkld));

        result.append(Cmd.NL + "  Workload - " + wkld.getName());
        // The Host line is left out when the hostname is the empty string.
        if (!host.equals(""))
            result.append(Cmd.NL + "    Host : " + host);
        if (type.length() > 0)
            result.append(Cmd.NL + type);
        if (users.length() > 0)
            result.append(Cmd.NL + users.toString());

        if (applications.length > 0) {
            // Each section header ends with a line break and six spaces, where the helper's first
            // entry begins. The helper adds that same prefix before each later entry.
            result.append(Cmd.NL + "    Applications:" + Cmd.NL + "      ");
            result.append(getApplicationStr(wkld));
        }

        if (scripts.length > 0) {
            result.append(Cmd.NL + "    Scripts:" + Cmd.NL + "      ");
            result.append(getScriptsStr(wkld));
        }
        
       // The header is written here because getSGStr returns only the cluster, package and member
       // text.
       if(wkld.hasSGPackage()){
            result.append(Cmd.NL + "    ServiceGuard:" + Cmd.NL + "      ");
            result.append(getSGStr(wkld));
       }
        
        return result.toString();
    }

    /**
     * Returns the string as it should appear in the report given in
     * the configuration.  This is the method used to generate the
     * report, so ultimately this method generates the specification
     * for the configuration report file.
     */
    static String toReportStr(PolicyDescriptor pd) {

        String ticapEnabled = "No";
        String conditionalPdInfo = "";

        // The boolean is turned into Yes or No for the report; the diff method compares the same
        // words.
        if (pd.isTicapEnabled())
            ticapEnabled = "Yes";

        // Only the "CPU" entry of each resource map is reported; any other keys in those maps do
        // not appear.
        String result = (Cmd.NL
                       + "  Policy - "
                       + pd.getName()
                       + Cmd.NL
                       + "    Type: "
                       + pd.getType()
                       + ", Priority: "
                       + pd.getPriority().intValue()
                       + ", Ticap Enabled: "
                       + ticapEnabled
                       + Cmd.NL
                       + "    CPU [ Min: "
                       + pd.getMin().get("CPU")
                       + ", Own: "
                       + pd.getOwned().get("CPU")
                       + ", "
                       + "Max: "
                       + pd.getMax().get("CPU")
                       + ","
                       + Cmd.NL
                       + "          Weight: "
                       + pd.getWeight().get("CPU")
                       + ", Target: "
                       + pd.getTarget().get("CPU")
                       + ", Convergence Rate: "
                       + pd.getInternalConvRate().get("CPU")
                       + " ]");

        // Only policies whose type string is exactly "Conditional" get the list of condition and
        // embedded-policy pairs.
        if ("Conditional".equals(pd.getType())) {
            conditionalPdInfo = (Cmd.NL
                                 + "    Condition and Embedded Policy Pairs:" 
                                 + ConfigReportUtils.getConditionalPolicyInfo(pd));
        }
        result = result + conditionalPdInfo;
        return result;
    }

    /**
     * Returns the string as it should appear in the report given in
     * the configuration.  This is the method used to generate the
     * report, so ultimately this method generates the specification
     * for the configuration report file.
     */
    static String toReportStr(ResourceDomainDescriptor rd) {
        StringBuffer result = new StringBuffer("");

        result.append(Cmd.NL + "  SRD - " + rd.getName());
        result.append(Cmd.NL + "    Mode    : " + rd.getMode());
        result.append(Cmd.NL + "    Status  : " + rd.getStatus());
        // The stored interval is divided by 1000 and labelled in seconds, so 15000 prints as "15
        // seconds". The diff method uses the same conversion.
        result.append(Cmd.NL + "    Interval: " + (rd.getInterval() / 1000) + " seconds");
        // The TiCAP line is left out when the mode is exactly "none".
        if (!rd.getTicapMode().equals("none") )
            result.append(Cmd.NL + "    TiCAP   : " + rd.getTicapMode());

        return result.toString();
    }

    /**
     * Returns the string to be displayed on the report comparing the
     * differences between two previous configurations.  If nothing
     * differs, the returned string is the empty string.
     */
    static String toReportStrDiff(Workload curW, Workload prevW) {
        // Fields are compared in a fixed order, and each change adds one "previous -> current"
        // line.
        StringBuffer updateBuffer = new StringBuffer("");
        String result = "";
        if (!curW.getName().equals(prevW.getName()))
            updateBuffer.append(Cmd.NL + "    Name : " + prevW.getName() + " -> " + curW.getName());
        if (!curW.getHostname().equals(prevW.getHostname()))
            updateBuffer.append(Cmd.NL + "    Host : " + prevW.getHostname() + " -> " + curW.getHostname());
        if (!getTypeStr(curW).equals(getTypeStr(prevW)))
            updateBuffer.append(Cmd.NL + "    Type : " + getTypeStr(prevW) + " -> " + getTypeStr(curW));
        // Users, applications, scripts and cluster data are compared by their rendered strings.
        // Reordering the same entries therefore shows up as a change, and so does a shift in where
        // a line wraps.
        if (!getUserStr(curW).equals(getUserStr(prevW)))
            updateBuffer.append(Cmd.NL + "    Users: [" + getUserStr(prevW) + "] -> [" + getUserStr(curW) + "]");
        if (!getApplicationStr(curW).equals(getApplicationStr(prevW)))
            updateBuffer.append(Cmd.NL + "    Applications:" + Cmd.NL + "      [" + getApplicationStr(prevW) + "]" +
				Cmd.NL + "      ->" +
                        Cmd.NL + "      [" + getApplicationStr(curW) + "]");
        if (!getScriptsStr(curW).equals(getScriptsStr(prevW)))
            updateBuffer.append(Cmd.NL + "    Scripts:" + Cmd.NL + "      [" + getScriptsStr(prevW) + "]" +
				Cmd.NL + "      ->" +
                        Cmd.NL + "      [" + getScriptsStr(curW) + "]");
        if (!getSGStr(curW).equals(getSGStr(prevW)))
            updateBuffer.append(Cmd.NL + "    ServiceGuard:" + Cmd.NL + "      [" + getSGStr(prevW) + "]" +
                      Cmd.NL + "      ->" +
                      Cmd.NL + "      [" + getSGStr(curW) + "]");

        // The header uses the current name and is written only when at least one field changed, so
        // an unchanged workload gives an empty string.
        if (updateBuffer.length() > 0)
            result = Cmd.NL + "  Workload - " + curW.getName() + updateBuffer.toString();

        return result;
    }

    /**
     * Returns the string to be displayed on the report comparing the
     * differences between two previous configurations.  If nothing
     * differs, the returned string is the empty string.
     */
    static String toReportStrDiff(PolicyDescriptor curP, PolicyDescriptor prevP) {
        StringBuffer updateBuffer = new StringBuffer("");
        String result = "";

        // Both ticap flags become Yes or No before the comparison, so the change line shows the
        // same words as the full report.
        String curTicapEnabled = "No";
        String prevTicapEnabled = "No";

        if (curP.isTicapEnabled())
            curTicapEnabled = "Yes";
        if (prevP.isTicapEnabled())
            prevTicapEnabled = "Yes";

        if (!curP.getName().equals(prevP.getName()))
            updateBuffer.append(Cmd.NL + "    Name: " + prevP.getName() + " -> " + curP.getName());
        if (!curP.getType().equals(prevP.getType()))
            updateBuffer.append(Cmd.NL + "    Type: " + prevP.getType() + " -> " + curP.getType());

        if (curP.getPriority().intValue() != prevP.getPriority().intValue())
            updateBuffer.append(Cmd.NL + "    Priority: " + prevP.getPriority().intValue() +
                    " -> " + curP.getPriority().intValue());
        if (!curTicapEnabled.equals(prevTicapEnabled))
            updateBuffer.append(Cmd.NL + "    Ticap Enabled: " + prevTicapEnabled + " -> " + curTicapEnabled);
        if (curP.getMin().get("CPU") != prevP.getMin().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Min: " + prevP.getMin().get("CPU") +
                    " -> " + curP.getMin().get("CPU"));
        if (curP.getOwned().get("CPU") != prevP.getOwned().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Owned: " + prevP.getOwned().get("CPU") +
                    " -> " + curP.getOwned().get("CPU"));
        if (curP.getMax().get("CPU") != prevP.getMax().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Max: " + prevP.getMax().get("CPU") +
                    " -> " + curP.getMax().get("CPU"));
        if (curP.getWeight().get("CPU") != prevP.getWeight().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Weight: " + prevP.getWeight().get("CPU") +
                    " -> " + curP.getWeight().get("CPU"));
        if (curP.getTarget().get("CPU") != prevP.getTarget().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Target: " + prevP.getTarget().get("CPU") +
                    " -> " + curP.getTarget().get("CPU"));
        if (curP.getInternalConvRate().get("CPU") != prevP.getInternalConvRate().get("CPU"))
            updateBuffer.append(Cmd.NL + "    CPU Convergence Rate: " +
                    prevP.getInternalConvRate().get("CPU") + " -> " + curP.getInternalConvRate().get("CPU"));

         // A non-conditional policy is shown as an empty bracket pair, so a switch to or from the
         // Conditional type still gives a readable before and after.
         String curPdCondStr ="\n      []";
         String prevPdCondStr ="\n      []";
        
         if ("Conditional".equals(curP.getType())){
            curPdCondStr = ConfigReportUtils.getConditionalPolicyInfo(curP);
            curPdCondStr = curPdCondStr+ "]";
            // Adding "]" at the end and inserting "[" after the first line prefix brackets the
            // whole list of pairs. For pairs A and B the result reads "[A <-> p1" then "B <-> p2]"
            // on two indented lines. The pattern holds no regex metacharacters, so replaceFirst
            // matches it literally.
            curPdCondStr = curPdCondStr.replaceFirst("\n      ", "\n      [");
         }
         if ("Conditional".equals(prevP.getType())){
            prevPdCondStr = ConfigReportUtils.getConditionalPolicyInfo(prevP);
            prevPdCondStr = prevPdCondStr+ "]";
            prevPdCondStr = prevPdCondStr.replaceFirst("\n      ", "\n      [");
         }
         // The two bracketed strings are compared in full, so any change to a condition type, a
         // policy name, or the order or number of pairs is reported.
         if(!curPdCondStr.equals(prevPdCondStr))
            updateBuffer.append(Cmd.NL+"    Condition and Embedded Policy Pairs:" +
                                prevPdCondStr +
                                "\n      ->" +
                                curPdCondStr);
        // As with workloads, the header uses the current policy name and an unchanged policy gives
        // an empty string.
        if (updateBuffer.length() > 0)
            result = Cmd.NL + "  Policy - " + curP.getName() + updateBuffer.toString();
        return result;
    }

    /**
     * Returns the string to be displayed on the report comparing the
     * differences between two previous configurations.  If nothing
     * differs, the returned string is the empty string.
     */
    static String toReportStrDiff(ResourceDomainDescriptor curRD, ResourceDomainDescriptor prevRD) {
        StringBuffer updateBuffer = new StringBuffer("");
        String result = "";
        if (!curRD.getName().equals(prevRD.getName()))
            updateBuffer.append(Cmd.NL + "    Name    : " + prevRD.getName() + " -> " + curRD.getName());
        if (!curRD.getMode().equals(prevRD.getMode()))
            updateBuffer.append(Cmd.NL + "    Mode    : " + prevRD.getMode() + " -> " + curRD.getMode());
        if (!curRD.getStatus().equals(prevRD.getStatus()))
            updateBuffer.append(Cmd.NL + "    Status  : " + prevRD.getStatus() + " -> " + curRD.getStatus());
        // Intervals are compared as raw values but printed in seconds. Two raw values that both
        // divide down to the same number of seconds would print identical text on each side of the
        // arrow.
        if (curRD.getInterval() != prevRD.getInterval())
            updateBuffer.append(Cmd.NL + "    Interval: "
                + (prevRD.getInterval()/1000) + " seconds -> " + (curRD.getInterval()/1000) + " seconds");
        // Unlike the full report, the TiCAP line appears here even when one side is "none", so
        // switching the mode on or off is reported.
        if (!curRD.getTicapMode().equals(prevRD.getTicapMode()))
            updateBuffer.append(Cmd.NL + "    TiCAP   : " + prevRD.getTicapMode() + " -> " + curRD.getTicapMode());

        // The header uses the current domain name and is written only when some field changed;
        // otherwise the result is an empty string.
        if (updateBuffer.length() > 0)
            result = Cmd.NL + "  SRD - " + curRD.getName() + updateBuffer.toString();

        return result;
    }
}
