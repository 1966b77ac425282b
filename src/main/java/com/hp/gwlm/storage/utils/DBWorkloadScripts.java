/*
 * Collects the scripts recorded for one workload ID at one timestamp. Scripts are added singly or
 * from an array and read back as a new array; equality needs matching ID, timestamp and size, and
 * this list must contain every script of the other, in any order.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.Script;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cacheable entity to encapsulate the Scripts Installed on Workloads.
 */
public class DBWorkloadScripts implements Cacheable
{
    private long wkid;
    private long time;
    /**
     * Insertion-ordered list starting at capacity 1.
     */
    private List scripts;

    public DBWorkloadScripts(long wkid, long time) {
        this.wkid = wkid;
        this.time = time;
        scripts = new ArrayList(1);
    }

    public long getID() {
        return wkid;
    }

    public long getTimeStamp() {
        return time;
    }

    public Script[] getScripts() {
        return (Script[]) scripts.toArray(new Script[scripts.size()]);
    }

    public void addScript(Script script) {
        scripts.add(script);
    }

    /**
     * The parameter shadows the field; the loop reads the argument array and addScript appends to
     * the field.
     */
    public void addScripts(Script[] scripts) {
        for (int i = 0; i < scripts.length; i++) {
            addScript(scripts[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof DBWorkloadScripts) {
            DBWorkloadScripts lhs = (DBWorkloadScripts) o;
            if (wkid != lhs.wkid)
                return false;
            if (time != lhs.time)
                return false;
            if (scripts.size() != lhs.scripts.size()) {
                return false;
            }

            // Uses the scripts' equals; duplicates are not counted, so [s, s, t] equals [s, t, t].
            if (!scripts.containsAll(lhs.scripts)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // ID 4 and time 1 give 149 before Utils.hashLong; equal objects share both inputs.
        return Utils.hashLong(wkid * 37L + time);
    }

    public static DBWorkloadScripts[] toArray(Collection c) {
        return (DBWorkloadScripts[]) c.toArray(new DBWorkloadScripts[c.size()]);
    }
}
