/*
 * Keeps a bounded, synchronized history of policy changes: add appends a timestamped entry and
 * drops the oldest, getLastActivePolicy reads the newest entry, and getData returns a copy.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.common.PolicyDescriptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PolicyChangeCollection {

    private List data;
    
    private int historyCount;
    
    public PolicyChangeCollection(int historyCount) {
        this.historyCount = historyCount;
        data = Collections.synchronizedList(new ArrayList());
    }
    
    public void add(Calendar time, PolicyDescriptor policy, PolicyDescriptor active) {
        synchronized(data) {
            data.add(new ActivePolicyData(time, policy, active));
            // Trimming happens after the add, so the list holds at most historyCount - 1 entries.
            // With historyCount 5, the fifth add brings the size to 5 and removes index 0, leaving
            // 4.
            if (data.size() >= historyCount) {
                data.remove(0);
            }
        }
    }
    
    public PolicyDescriptor getLastActivePolicy() {
        synchronized (data) {
            if (data.size() > 0) {
                // The newest entry is last. Returns null when nothing has been recorded.
                return ((ActivePolicyData)data.get(data.size() - 1)).getActive();
            } else {
                return null;
            }
        }
    }
    
    public List getData() {
        ArrayList retData;
        synchronized (data) {
            // Copies under the list's lock so callers can iterate the snapshot without
            // synchronizing.
            retData = new ArrayList();
            for (int i = 0; i < data.size(); i++) {
                retData.add(data.get(i));
            }
        }
        return retData;
    }
}
