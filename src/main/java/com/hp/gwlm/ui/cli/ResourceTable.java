/*
 * Prints CPU tables for the CLI: one row per SRD, workload or container, showing allocation, size
 * and utilization, then a totals row. Callers use one header overload, then an item call per row,
 * then the matching footer overload. The header decides whether a type column is shown and builds
 * the rule row that the footer reuses. tallypost adds each non-ancestor row to running sums of
 * entitlement, size and size-weighted utilization; a footer prints those totals only when more
 * than one row was added.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

//helper class for displaying a table

class ResourceTable {

    // sentinels
    private boolean subCPU = false;
    /**
     * True only after header(ResourceDomainDescriptor); rows must then have five fields, since
     * row() reads field[4].
     */
    private boolean showType = false;

    // accumulators for footer totals
    private BasicResource sumEnt = new BasicResource(0.0,0.0);
    private BasicResource sumSize = new BasicResource(0.0,0.0);
    /**
     * Sum of utilization times size over the rows; footer(Workload) divides it by sumSize for a
     * size-weighted utilization, e.g. sizes 2 and 6 at 50 and 10 give (100 + 60) / 8 = 20.
     */
    private BasicResource weightedUtilSum = new BasicResource(0.0,0.0);
    /**
     * Counts every row sent through tallypost, ancestor rows included, so one ancestor plus one
     * real row is enough to print totals.
     */
    private int itemCount = 0;

    private final String rule= 
        "________________________________________";
    /**
     * Built by header(String) and reused by the footers; it is null until a header has been
     * printed, so a footer covering more than one item must follow a header.
     */
    private String[] rules;

    // print a formatted row
    private void row(String[] field) {
        // Column widths are 22 for the name, then 8 for the type when shown, then 12, 14 and 11,
        // with two spaces between columns; TblUtil pads the name and justifies the other columns
        // to these widths.
        assert(field.length == 4 || (field.length == 5 && showType));
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(TblUtil.pad(field[0],22)).append("  ");
        if (showType) {
            sbuf.append(TblUtil.justify(field[1],8)).append("  ");
            sbuf.append(TblUtil.justify(field[2],12)).append("  ");
            sbuf.append(TblUtil.justify(field[3],14)).append("  ");
            sbuf.append(TblUtil.justify(field[4],11));
        } else {
            sbuf.append(TblUtil.justify(field[1],12)).append("  ");
            sbuf.append(TblUtil.justify(field[2],14)).append("  ");
            sbuf.append(TblUtil.justify(field[3],11));
        }
        System.out.println(sbuf);
    }

    // print a header
    private void header(String key) {
        String[] labels;
        if (showType) {
            labels = new String[5];
            labels[0] = key;
            labels[1] = Utils.getMessageText(MessageKey.CLI_TBL_TYPE,null);
            labels[2] =
                Utils.getMessageText(MessageKey.CLI_TBL_ALLOCATION,null);
            labels[3] =
                Utils.getMessageText(MessageKey.CLI_TBL_SIZE,null);
            labels[4] =
            Utils.getMessageText(MessageKey.CLI_TBL_UTILIZATION,null);
            // The rule row has as many fields as the label row, so it passes the same field-count
            // check in row().
            rules = new String[5];
            for (int i=0; i<rules.length; i++) rules[i] = rule;
        } else {
            labels = new String[4];
            labels[0] = key;
            labels[1] =
                Utils.getMessageText(MessageKey.CLI_TBL_ALLOCATION,null);
            labels[2] =
                Utils.getMessageText(MessageKey.CLI_TBL_SIZE,null);
            labels[3] =
            Utils.getMessageText(MessageKey.CLI_TBL_UTILIZATION,null);
            rules = new String[4];
            for (int i=0; i<rules.length; i++) rules[i] = rule;
        }
        System.out.println();
        row(labels);
        row(rules);
    }


    // print specific headers
    void header(ResourceDomainDescriptor[] rdds) {
        // %MSG[num srd str]
        System.out.println(Utils.getMessageText(
            MessageKey.CLI_TBL_NUM_SRD,
            new Object[] { new Integer(rdds.length) })); 
        // The multi-SRD table has no type column; header(rdd) is the only variant that turns it
        // on, for the workloads inside one SRD.
        showType = false;
        header("Shared Resource Domain");
    }

    void header(ResourceDomainDescriptor rdd) {
        System.out.println("Shared Resource Domain: "+rdd.getName());
        showType = true;
        header("Workload");
    }

    void header(Workload wl) {
        System.out.println("Workload: "+wl.getName());
        showType = false;
        header("Shared Resource Domain");
    }

    // print an item row, triggered by tallypost()
    private void data(
            String key,
            BasicResource ent,
            BasicResource size,
            BasicResource util) {
        String[] data = new String[4];
        // subCPU selects the two-decimal pattern for fractional core counts and otherwise whole
        // cores; utilization always uses one decimal and a percent sign.
        String cpuPatt = subCPU?"0.00 Cores":"0 Cores";
        data[0] = key;
        data[1] = TblUtil.formatDecimal(cpuPatt,ent.get("CPU"));
        data[2] = TblUtil.formatDecimal(cpuPatt,size.get("CPU"));
        data[3] = TblUtil.formatDecimal("0.0 %",util.get("CPU"));
        row(data);
    }

    // print an item row, triggered by tallypost()
    private void data(
            String key,
            String type,
            BasicResource ent,
            BasicResource size,
            BasicResource util,
            String indent,
            boolean isAncestor) {
        String[] data = new String[5];
        String cpuPatt = subCPU?"0.00 Cores":"0 Cores";
        // Ancestor rows put the key, size and utilization in parentheses and show "--" for
        // allocation, setting them apart from the rows that make up the totals.
        if (!isAncestor) {
            data[0] = indent+key;
            data[1] = type;
            data[2] = TblUtil.formatDecimal(cpuPatt,ent.get("CPU"));
            data[3] = TblUtil.formatDecimal(cpuPatt,size.get("CPU"));
            data[4] = TblUtil.formatDecimal("0.0 %",util.get("CPU"));
        } else {
            data[0] = indent+"("+key+")";
            data[1] = type;
            data[2] = "--";
            // %MSG[format parenthesis]
            data[3] = "("+TblUtil.formatDecimal(cpuPatt,size.get("CPU"))+")";
            data[4] = "("+TblUtil.formatDecimal("0.0 %",util.get("CPU"))+")";
        }
        row(data);
    }

    // helper method to tally sum items for footer
    private void tallypost(
            String key,
            BasicResource ent,
            BasicResource size,
            BasicResource util) {
        sumEnt = sumEnt.sum(ent);
        sumSize = sumSize.sum(size);
        weightedUtilSum = weightedUtilSum.sum(util.multiply(size));
        data(key,ent,size,util);
        itemCount++;
    }

    // helper method to tally sum items for footer
    private void tallypost(
            String key,
            String type,
            BasicResource ent,
            BasicResource size,
            BasicResource util,
            String indent,
            boolean isAncestor) {
        // Ancestor rows are printed and counted but kept out of the sums, so the totals cover only
        // the items themselves.
        if (!isAncestor) {
            sumEnt = sumEnt.sum(ent);
            sumSize = sumSize.sum(size);
            weightedUtilSum = weightedUtilSum.sum(util.multiply(size));
        }
        data(key,type,ent,size,util,indent,isAncestor);
        itemCount++;
    }

    // print a line of data for a container, tally totals, increment itemCount
    void item(ResourceDomainDescriptor rdd, String key) {
        tallypost(
            key,
            rdd.getEntitlement(),
            rdd.getSize(),
            rdd.getUtilization());
    }

    // print a line of data for a container, tally totals, increment itemCount
    void item(ContainerDescriptor cd, String key) {
        tallypost(
            key,
            cd.getEntitlement(),
            cd.getSize(),
            cd.getUtilization());
    }
    
    // print a line of data for a container, tally totals, increment itemCount
    void item(ContainerDescriptor cd, String key, String indent,
              boolean isAncestor) {
        tallypost(
            key,
            cd.getType(),
            cd.getEntitlement(),
            cd.getSize(),
            cd.getUtilization(),
            indent,
            isAncestor);
    }

    // print footer
    void footer(ResourceDomainDescriptor[] rdds) {
        // Totals use the summed entitlement and size, but utilization comes from
        // ResourceDomainDescriptor.getUtilization over the whole array rather than from
        // weightedUtilSum.
        if (itemCount > 1) {
            row(rules);
            data(Utils.getMessageText(MessageKey.CLI_TBL_TOTALS, null),sumEnt,sumSize,
                 ResourceDomainDescriptor.getUtilization(rdds));
        }
    }

    // variants to print footer
    void footer(ResourceDomainDescriptor rdd) {
        if (itemCount > 1) {
            row(rules);
            // Uses the five-field data() to fit the type-column layout set by header(rdd), with an
            // empty type and isAncestor false; utilization comes from the SRD itself.
            data(Utils.getMessageText(MessageKey.CLI_TBL_TOTALS, null), "", sumEnt,sumSize,
                 rdd.getUtilization(),"",false);
        }
    }
    void footer(Workload wl) {
        if (itemCount > 1) {
            row(rules);
            // Only this footer uses weightedUtilSum, giving the size-weighted average built up in
            // tallypost.
            data(Utils.getMessageText(MessageKey.CLI_TBL_TOTALS, null), sumEnt,sumSize,
                 weightedUtilSum.divideBy(sumSize));
        }
    } 

    // CPU fraction sentinel
    void setSubCPU(boolean fractionCPU) {
        // Must be called before items are printed, because data() reads it on each row to pick the
        // core pattern.
        subCPU = fractionCPU;
    }
}
