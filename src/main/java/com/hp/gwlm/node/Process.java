/*
 * Holds one row of the platform process table: ids, command line, platform key, native id and
 * generation, plus a target workload set later. getProcs walks the platform's process iterator,
 * reading each entry through one-element output arrays. matches asks PathCache whether the process
 * key belongs to an application, then tests a basename against that application's alternate names.
 * Shell processes are named by their first non-option argument, otherwise by the command.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.Platform;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class Process contains all the information need to track a process and its
 * workload allegiance.  Each Process object contains a pid, parent pid, uid,
 * generation id, name, key, native id, and target workload that scopes the
 * process.
 */

class Process {
    private long pid;           // Process id
    private long uid;
    private long ppid;
    /**
     * Together with pid it forms the identity used by equals.
     */
    private long genid;
    private String name;
    /**
     * Platform file key, compared against PathCache entries.
     */
    private String key;
    private String nativeId;
    /**
     * Null until setTarget is called.
     */
    private Workload targetWorkload;

    Process(long p, long pp, long uu, String n, String ek, String nid, long gid) {
        pid = p;
        ppid = pp;
        uid = uu;
        name = n;
        key = ek;
        nativeId = nid;
        targetWorkload = null;
        genid = gid;
    }

    final long getPid() { return pid; }
    final long getParentPid() { return ppid; }
    final long getUid() { return uid; }
    final long getGenid() { return genid; }
    final String getName() { return name; }
    final String getKey() { return key; }
    final String getNativeId() { return nativeId; }
    /**
     * Whitespace-split: for "sh -x /tmp/run.sh a" it skips "sh" and "-x" and returns
     * "/tmp/run.sh"; null if no token qualifies.
     */
    final String getArg1() {
        String arg1 = null;
        StringTokenizer st = new StringTokenizer(name);
        // Skip first arg (which is command name)
        if (st.hasMoreTokens())
            st.nextToken();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.startsWith("-")) {
                arg1 = token;
                break;
            }
        }
        return arg1;
    }
    final Workload getTarget() {
        return targetWorkload;
    }
    final void setTarget(Workload w) {
        targetWorkload = w;
    }

    final boolean matches(Application[] apps) {
        String basename = null;

        // For a shell, the basename comes from the script argument, falling back to the command
        // name. Otherwise it is the command basename, or the whole name when getBasename gives
        // null.
        if (PathCache.lookupShell(getKey())) {
            basename = PathCache.getBasename(getArg1());
            if (basename == null)
                basename = PathCache.getBasename(getName());
        }
        else if ((basename=PathCache.getBasename(getName())) == null)
            basename = getName();

        for (int i = 0; i < apps.length; i++) {
            // The key must be among the files this application's path matched. With no alternate
            // names that alone is a match; otherwise the basename must fnmatch one of them with
            // flag 1.
            if (PathCache.appContainsKey(apps[i], getKey())) {
                String[] alts = apps[i].getAltNames();
                if(alts.length == 0) {
                    return true;
                }
                for (int n = 0; n < alts.length; n++) {
                    if (Platform.os().fnmatch(alts[n], basename, 1))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Refresh the process table.
     * Create a new objects for each active process that tracks key process
     * information.
     */
    static Process[] getProcs() throws PlatformException {
        ArrayList procs = new ArrayList();
        long[] pid = new long[1];
	long[] ppid = new long[1];
	long[] uid = new long[1];
	long iterator;
	long[] genid = new long[1];
        // One element arrays serve as output parameters.
        String[] argv = new String[1];
        String[] execkey = new String[1];
        String[] nativeid = new String[1];

	// The platform returns -1 from the iterator once no process is left; each pass overwrites the
	// same arrays, so values are copied out before the next call.
	for(iterator=Platform.os().getFirstProcess(pid,
	                    ppid,
			    uid,
			    argv,
			    execkey,
			    nativeid,
			    genid);
	    iterator!=-1;
	    iterator=Platform.os().getNextProcess(iterator,
			    pid,
			    ppid,
			    uid, 
			    argv, 
			    execkey, 
			    nativeid, 
			    genid)) {
            String argString = argv[0].trim();
            String execString = execkey[0].trim();
            String nativeString = nativeid[0].trim();
            Process p = new Process(
                   pid[0],     /* process id */
                   ppid[0],    /* parent process id */
                   uid[0],     /* user identifier */
                   argString,   /* process name/args */
                   execString,  /* createkey */
                   nativeString,/* nativeid */
                   genid[0]     /* generation number */
                );
            procs.add(p);
        }
        return (Process[])procs.toArray(new Process[procs.size()]);
    }

    /**
     * A pid reused with a different genid counts as a different process.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Process)) return false;
        Process p = (Process)o;
        return (pid == p.pid && genid == p.genid);
    }

    public int hashcode() {
        return (int)pid;
    }

    /**
     * Uses pid cast to int, so equal processes, which share a pid, hash alike.
     */
    public int hashCode() {
        return hashcode();
    }

    public String toString() {
        return new StringBuffer("Process[name=").append(name).append(", pid=").
            append(pid).append(", ppid=").append(ppid).append(", key=").
            append(key).append(", uid=").
            append(uid).append(", nativeid=").
            append(nativeId).append(", genid=").
            append(genid).
            toString();
    }
}
