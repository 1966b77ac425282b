/*
 * Pairs a script name with a word of bit flags, and the application-map bit picks which base
 * directory getPath returns. Equality and hashing use both the name and the flags, while ordering
 * uses the name only. So two scripts that differ only in flags compare as 0 but are not equal.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.Collection;

public class Script implements Serializable, Cloneable, Comparable {

    static final long serialVersionUID = -2142466525894882726L;
    private  String  script;
    private  long      flags;

    /**
     * These are flag bits and TYPE_APP_MAP is bit 0, so flags 3 still counts as an application
     * map.
     */
    static final long  TYPE_NONE         = 0;
    static final long  TYPE_APP_MAP      = 1;
   
    public Script(String script, long flags) {
        this.script = script;
        setFlags(flags);
    }

    public Script(String script) {
        this.script = script;
        setFlags(TYPE_NONE);
    }

    public String getScript() {
        return script;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public boolean isApplicationMap() {
        return ((flags & TYPE_APP_MAP)> 0);
    }

    public void setIsApplicationMap() {
        flags |= TYPE_APP_MAP;
    }

    public String getPath() {

        // The directory ends with the platform separator, so a file name can be appended directly.
        if (isApplicationMap()) {
            return Utils.getAppMapPath() + System.getProperty("file.separator");
        } else {
            return Utils.getUserScript() + System.getProperty("file.separator");
        }

    }

    public boolean equals(Object obj) {
        if (obj instanceof Script) {
            Script sc = (Script)obj;
            if (!script.equals(sc.getScript())) return false;
            if (flags == sc.getFlags()) {
                return true;
            }
        }
        return false;
    }


    public int hashCode() {
        // The low 32 bits of flags are added to the name hash, so flags 1 adds 1; equal scripts
        // share both fields and so get the same hash.
        return script.hashCode() + (int) flags;
    }

    public Object clone () {
        try {
            // super.clone already copies both fields, and the name string is shared rather than
            // duplicated.
            Script copy = (Script)super.clone();
            copy.script = script;
            copy.flags = flags;
            return copy;
        }
        catch ( CloneNotSupportedException e) {
           // This should never happen since we are cloneable!
           throw new IllegalStateException(e.getMessage());
        }
    }


    /**  Compare the name of this script with another script.
      * @return an integer less than, equal to, or greater than zero
      *     if this script is alphabitically less than, equal to, or
      *     greater than the script object argument.
      */
    public int compareTo(Object obj) throws ClassCastException {
        // A null or non-Script argument fails the instanceof test and raises ClassCastException.
        if(obj instanceof Script) {
            return script.compareTo(((Script)obj).getScript());
        } else
            throw new ClassCastException("Cannot compare to object: " + obj);
    }

    public String toString() {
        return "Script: " + script + " flags: " + flags;
    }

    public static Application[] toArray(Collection coll) {
        // A typed array sized to the collection is filled; an element that is not an Application
        // causes ArrayStoreException.
        return (Application[]) coll.toArray(new Application[coll.size()]);
    }

}
