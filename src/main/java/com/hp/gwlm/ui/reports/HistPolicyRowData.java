/*
 * Holds one row of a workload's policy history, with policy, host, type, SRD and start and end
 * dates fixed by the constructor. Date getters render a null date as "-", and two package-private
 * comparisons let code in the same package test whether rows continue one another or match.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.util.Utils;

import java.util.Date;

public class HistPolicyRowData {

    private long wkldId;
    private String polName;
    private long polId;
    private String polType;
    private String srdName;
    private long srdId;
    private String hostname;
    private String type;
    private Date startDate;
    private Date endDate;
    
    public HistPolicyRowData(long wid, String name, long pid, String ptype, String host, String ctype, String srd, long sid, 
            Date sDate, Date eDate) {
        
        wkldId = wid;
        polName = name;
        polId = pid;
        polType = ptype;
        hostname = host;
        type = ctype;
        srdName = srd;
        srdId = sid;
        startDate = sDate;
        endDate = eDate;
    }
    
    public long getWkldId() {
        return wkldId;
    }
    
    public String getPolicyName() {
        return polName;
    }
    
    public long getPolicyId() {
        return polId;
    }
    
    public String getPolicyType() {
        return polType;
    }
    
    public String getHostname() {
        return hostname;
    }
    
    public String getType() {
        return type;
    }
    
    public String getSRDName() {
        return srdName;
    }
    
    public long getSRDId() {
        return srdId;
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public String getStartDateStr() {
        // A null date means the period is open, shown as "-"; otherwise formatted like "Jan 05,
        // 2024 13:04:59".
        if (startDate == null) return "-";
        return Utils.getDate("MMM dd, yyyy HH:mm:ss", startDate);
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    public String getEndDateStr() {
       if (endDate == null) return "-";
       return Utils.getDate("MMM dd, yyyy HH:mm:ss", endDate);
    }

    // A contiguous row is one that has the same values as another row, 
    // except that the endDate matches the other's startDate
    boolean isContiguous(HistPolicyRowData nextRow) {
        // Ignores workload id, hostname, type and SRD id; a row ending at 10:00 and a row with the
        // same policy starting at 10:00 match. This row's name, type, SRD name and end date must
        // be non-null, or the call throws NullPointerException.
        if ((polName.equals(nextRow.getPolicyName())) &&
            (polId == nextRow.getPolicyId()) &&
            (polType.equals(nextRow.getPolicyType())) &&
            (srdName.equals(nextRow.getSRDName())) &&
            (endDate.equals(nextRow.getStartDate())) ) {
            return true;
        }
        return false;
        
    }
    
    boolean equals(HistPolicyRowData data) {
        // Overloads rather than overrides Object.equals, so hash collections and Object-typed
        // calls still compare by identity. Hostname, type and SRD id are not compared, and a null
        // start or end date on this row throws NullPointerException.
        if ((wkldId == data.getWkldId()) &&
            (polName.equals(data.getPolicyName())) &&
            (polId == data.getPolicyId()) &&
            (polType.equals(data.getPolicyType())) &&
            (srdName.equals(data.getSRDName())) &&
            (startDate.equals(data.getStartDate())) &&
            (endDate.equals(data.getEndDate()))) {
            return true;
        }
        return false;
    }

    
}
