package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.LogThrottle;
import com.hp.gwlm.util.LogThrottleMsg;
import com.hp.gwlm.util.ProcUtil;
import com.hp.gwlm.util.StopableThread;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

class ApplMgr {

    // time between repeated executions of a SweepTask
    private static final long TIME_OUT = 30000;

    // list of workloads on this node
    private Workload[] wklds;

    // list of containers on this node
    private ContainerMgr[] containers;
    
    // map of pids to manually moved processes that must be rehonored.
    // entries are matched against the pid and start key combination
    // (ala Process.equals()).
    private static TreeMap moves = new TreeMap();
    private TreeMap scriptProcs = new TreeMap();
    
    // workload that runs in the default container
    private Workload defaultWorkload;

    // mechanism to periodically apply workload rules
    private Timer timer;
    private SweepTask task;

    // responsible for executing processing scripts at regular interval.
    // if it is null then no processing scripts have been defined
    private ScriptExecutor scriptExecutor;
    
    private ArrayList pidsThatFailedManualMove;

   
    /**
     * constructor
     * @param containers - set of containers managed by this node
     * @param wklds - set of workloads managed by this node
     */
    ApplMgr(ContainerMgr[] containers, Workload[] wklds) {
        this(containers, wklds, null);
        assert containers != null;
        ContainerMgr defaultCntr = null;
        for (int i = 0; i < containers.length; ++i) {
            if (containers[i].isDefault()) {
                defaultCntr = containers[i];
                break;
            }
        }
        assert defaultCntr != null;
        for (int i = 0; i < wklds.length; ++i) {
            if (defaultCntr.runsIn(wklds[i])) {
                defaultWorkload = wklds[i];
            }
        }
        assert defaultWorkload != null;
        if (defaultWorkload == null) {
            Log.warning(MessageKey.APPL_NOWRKLD_DEF_CNTR);
        }
        timer = new Timer();
        task = new SweepTask();
        timer.schedule(task, 0);
        Workload[] scriptWls = scriptWklds();
        if (scriptWls != null) {
            scriptExecutor = 
                new ScriptExecutor("ScriptExecutor", scriptWls);
            scriptExecutor.start();
        }
    }

    /**
     * constructor
     * @param containers - set of containers managed by this node
     * @param wklds - set of workloads managed by this node
     * @param def - default containers workload
     */
    ApplMgr(ContainerMgr[] containers, Workload[] wklds, Workload def) {
        this.wklds = wklds;
        defaultWorkload = def;
        this.containers = containers;
        PathCache.refresh(this.wklds);
        UserCache.refresh(this.wklds);
        redoManualMoves();
    }
    
    /**
     * Gets a list of warning messages from path, user and processing script validation
     * @return list of warnings
     */
    List getWarnings() {
        List pathWarn = PathCache.getWarnings();
        List userWarn = UserCache.getWarnings();
        List scriptWarn = new ArrayList(0);
        if (scriptExecutor != null) {
            scriptWarn = scriptExecutor.getWarnings();
        }
        List warnings = new ArrayList(
                            pathWarn.size() + userWarn.size() + 
                            scriptWarn.size()); 
        warnings.addAll(pathWarn);
        warnings.addAll(userWarn);
        warnings.addAll(scriptWarn);
        return warnings;
    }
    
    private synchronized void redoManualMoves() {
        Process[] procs = null;
        try {
            procs = Process.getProcs();
        } catch (PlatformException pe) {
            Log.warning(
                    MessageKey.APPL_NO_PROC_LIST,
                    null,
                    pe);
            return;
        }
        Iterator it = moves.values().iterator();
        while (it.hasNext()) {
            Process proc = (Process) it.next();
            Process toMove = null;
            for (int pidx = 0; pidx < procs.length; ++pidx) {
                if (procs[pidx].getPid() == proc.getPid()) {
                    if (!procs[pidx].equals(proc)) {
                        // process is an older pid; new one was started; give up
                        break;
                    }
                    toMove = procs[pidx];
                    break;
                }
            }
            // toMove is now null or a process to move; proc is the one it matches
            for (int widx = 0;
                 toMove != null && widx < wklds.length;
                 ++widx) {
                if (proc.getTarget().getID() == (wklds[widx].getID())) {
                    proc.setTarget(wklds[widx]);
                    manualMove(toMove, 
                               wklds[widx], 
                               getContainerByWorkload(wklds[widx]));
                }
            }
        }
    }
    
    public synchronized final void shutdown() {
        Log.info(
            MessageKey.APPL_MGR_SHUTDOWN_START);
        
        if (scriptExecutor != null) {
            try {
                scriptExecutor.shutdown(500);
            } catch (InterruptedException ie) {
                Log.info(
                        MessageKey.SRD_THREAD_STOP_ERROR, 
                        new Object[] { scriptExecutor.getName() },
                        ie);
            }
        }

        if (task != null) {
            task.cancel();
        }
        
        if (timer != null) {
            timer.cancel();
        }
        clearScriptProcs();
        Log.info(
                MessageKey.APPL_MGR_SHUTDOWN_DONE);
    }
    
    static final synchronized void clearManualMoves() {
        moves.clear();
    }

    final synchronized void clearScriptProcs() {
        scriptProcs.clear();
    }
    
    /**
     * gets current list of processes and applies application and user rules
     * then does any necessary moves of those processes into containers.
     *
     * note: assumption is this function is only callable from our own threads
     */
    synchronized void sweep() {
        Log.finest(
                    Utils.getMessageText(
                        MessageKey.APPL_CACHE_UPDATE,
                        new Object[] { new Integer(wklds.length) }));
        // Make sure the cache has not aged
        PathCache.refresh(wklds);
        UserCache.refresh(wklds);
        Process[] procs;
        try {
            procs = Process.getProcs();
        } catch (PlatformException e) {
            Log.warning(
                MessageKey.APPL_NO_PROC_LIST,
                null,
                e);
            return;
        }
        ProcessTree pt = new ProcessTree(procs);
        applyRules(pt, null);
        for (int i = 0; i < procs.length; ++i) {
            move(procs[i]);
        }
    }
    
    /**
     * applies any user specified manual move rules but does not
     * exercise the placement.
     * @param proc - proc to place
     * @return boolean true if it was placed, false if no placement rule exists
     */
    boolean applyManualMove(Process proc) {
        Workload placedWorkload = manualMoveTarget(proc);
        if (placedWorkload != null) {
            proc.setTarget(placedWorkload);
            return true;
        }
        return false;
    }
    
    boolean applyProcMap(Process proc) {
        Workload placedWorkload = procMapTarget(proc);
        if (placedWorkload != null) {
            proc.setTarget(placedWorkload);
            Log.finest("Placed " + proc.getPid() + " into " +
                placedWorkload.getName() + " based on the procmap");
            return true;
        }
        return false;
    }

    /**
     * makes a determination if if the process being traversed should be moved to a new workload based on
     * its' application path.
     * @param proc - proc currently being traversed
     * @return boolean true if placement was made false if no rule applied.
     */
    private boolean applyApplication(Process proc) {
        Workload[] wklds;
        wklds = PathCache.lookup(proc.getKey());
        for (int i = 0; i < wklds.length; ++i) {
            if (wklds[i] != null) {
                if (proc.matches(wklds[i].getApplications())) {
                       proc.setTarget(wklds[i]);
                    Log.finest( "Placed " + proc.getPid() + " into " +
                                wklds[i].getName() + " based on the " +
                                "app record");
                    return true;
                }
            }
        }
        return false;
    }    
    
    /**
     * makes a determination if if the process being traversed should be moved to a new workload based on
     * its' user id.
     * @param proc - proc currently being traversed
     * @return boolean true if placement was made false if no rule applied.
     */
    private boolean applyUser(Process proc) {
        Workload w = null;
        if (proc.getUid() > 0) {
            if ((w = UserCache.lookup(proc.getUid())) != null) {
                proc.setTarget(w);
                Log.finest("Placed " + proc.getPid() + " into " +
                            w.getName() + " based on the user record");
                return true;
            }
        }
        return false;
    }
    
    /**
     * walk set of system processes and apply target workload based on various rules
     * @param pt - process tree to walk
     * @param pw - target workload of the parent process, or null
     */
    void applyRules(ProcessTree pt, Workload pw) {
        Process proc = (Process)pt.getUserObject();

        if (!applyManualMove(proc) &&
            !applyProcMap(proc) &&
            !applyApplication(proc) &&
            !applyUser(proc)
            
            ) {
            if (pw != null) {
                proc.setTarget(pw);
            } else {
                // no rule and no parent workload: non-root processes and
                // processes without a valid native id go to the default workload
            	String inv = ContainerTypes.getInvalidNativeId();
            	if (proc.getUid() > 0 || proc.getNativeId().equals(inv)) {
                    proc.setTarget(defaultWorkload);
            	}
            }
        }
        ProcessTree[] children = pt.getChildProcs();
        for (int i = 0; i < children.length; ++i) {
            applyRules(children[i], proc.getTarget());
        }
    }
    
    
    /**
     * controls movement of a process into the container of its target workload
     * @param p - handle to process
     */
    synchronized void move(Process p) {
        Workload targetWorkload = p.getTarget();
        ContainerMgr targetContainer = null;
        if (targetWorkload != null) {
            targetContainer = getContainerByWorkload(targetWorkload);
            if (targetContainer == null) {
                Log.warning(
                        MessageKey.APPL_NO_CNTR_FOR_WRKLD,
                        new Object[] { targetWorkload.getName() });
                return;
            }
            try {
                if (targetContainer.adopt(p.getPid(), p.getNativeId())) {
                    Log.finest(
                            MessageKey.APPL_MOVED_PROC,
                            new Object[] {
                                new Long(p.getPid()),
                                targetWorkload.getName()
                            });
                }

                // container must already exist
            } catch (NoSuchProcessPlatformException nspe) {
                /*
                 * fail silently
                 */
            } catch (PlatformException pe) {
                Log.warning(
                    MessageKey.APPL_FAILED2MOVE_PROC,
                    new Object[] {
                        p.getName(),
                        new Long(p.getPid()),
                        targetWorkload.getName()
                    },
                    pe);
            }
        }
    }
    
    /**
     * walks set of managed containers and returns the first one associated
     * with passed workload
     * @param w
     * @return ContainerMgr
     */
    ContainerMgr getContainerByWorkload(Workload w) {
        if (containers == null) {
            return null;
        }
        for (int i = 0; i < containers.length; ++i) {
            if (containers[i].runsIn(w)) {
                return containers[i];
            }
        }
        return null;
    }
    
    private ProcessTree findSubTreeByPid(ProcessTree pt, long tpid) {
        Process proc = (Process)pt.getUserObject();
        ProcessTree t;
        if (proc != null) {
            if (proc.getPid() == tpid) {
                return pt; // return the new tree;
            }
            ProcessTree[] children = pt.getChildProcs();
            for (int i = 0; i < children.length; i++) {
                t = findSubTreeByPid(children[i], tpid);
                if (t != null) {
                    return t;
                }
            }
            return null;
        } 
        return null;
    }
    
    private synchronized ArrayList applyManualMovesRecurse(ProcessTree pt, 
                                         Workload targetWorkload,
                                         ContainerMgr targetContainer,
                                         boolean recurse) {
        ArrayList failed2move = new ArrayList();
        
        Process proc = (Process)pt.getUserObject();
        if (proc == null) return failed2move;
        ProcessTree[] children = pt.getChildProcs();
        String failedPidString = manualMove(proc, targetWorkload, 
                                            targetContainer);
        if (failedPidString != null && !failedPidString.equals("")) {
            failed2move.add(failedPidString);
        }
      
        for (int i = 0; i < children.length; i++) {
            if (recurse) {
                ArrayList childFailures = 
                    applyManualMovesRecurse(children[i], targetWorkload, 
                                            targetContainer,
                                            recurse);
                failed2move.addAll(childFailures);                      
            }
        }
        return failed2move;
    }
    
    synchronized String manualMove(Process p, Workload targetWorkload, 
                ContainerMgr targetContainer) {           
        long pid = p.getPid();
        try {
            p.setTarget(targetWorkload);
            if (targetContainer != null && 
                    targetContainer.adopt(pid, p.getNativeId())) {
                Log.info (
                    MessageKey.APPL_MAN_MOVED_PROC,
                    new Object[] {
                        new Long(pid),
                        targetWorkload.getName()
                    });
            }
            markManuallyMoved(p);
            return "";
            
            // container must already exist
        } catch (NoSuchProcessPlatformException nspe) {
            Log.warning(
                MessageKey.APPL_FAILED2MOVE_PROC_GONE,
                new Object[] {
                    new Long(pid),
                    targetWorkload.getName()
                },
                nspe);
            return ("" + pid);
        } catch (PlatformException pe) {
            Log.warning(
                MessageKey.APPL_FAILED2MOVE_PROC_UNKNOWN,
                new Object[] {
                    new Long(pid),
                    targetWorkload.getName()
                },
                pe);
            return ("" + pid);
        }
    }
    
    private Workload[] scriptWklds() {
        ArrayList pmapWls = new ArrayList(1);
        Workload w = null;
        for (int i = 0; wklds != null && i < wklds.length; ++i) {
            w = wklds[i];
            if (w.hasScript()) {
                pmapWls.add(w);
            }
        }
        if (pmapWls.size() > 0) {
            return (Workload[])
                pmapWls.toArray(new Workload[pmapWls.size()]);
        } else {
            return null;
        }
    }
    
    private synchronized Workload findTarget(Process proc,
            TreeMap pidTree) {
        if (pidTree.size() == 0) {
            return null;
        }
        Long pid = new Long(proc.getPid());
        Process p = (Process) pidTree.get(pid);
        if (proc.equals(p)) {
            return p.getTarget();
        } else {
            // remove stale entry
            pidTree.remove(pid);
            return null;
        }
    }

    private Workload manualMoveTarget(Process proc) {
        return findTarget(proc, moves);
    }

    private Workload procMapTarget(Process proc) {
        return findTarget(proc, scriptProcs);
    }

    private void markManuallyMoved(Process proc) {
        assert proc.getTarget() != null;
        moves.put(new Long(proc.getPid()), proc);
    }
    
    synchronized void applyManualMoves(ProcessTree pt,
                                       Process[] allProcs, 
                                       ArrayList pidsToMove,
                                       Workload targetWorkload,
                                       ContainerMgr targetContainer,
                                       boolean recurse,
                                       ArrayList[] pidsNotFound,
                                       ArrayList[] pidsNotMoved //failed to move
                                       ) throws NodeException {
        ArrayList failed2move = new ArrayList();

        for (int i = 0; i < allProcs.length; i++) {
            Process proc = allProcs[i];
        
            /*
                There is a chance that a proc in our set of matching
                pids has already exited by the time we actually apply 
                the placement. Pids that have no match stay in pidsToMove
                and are reported as not found.
            */                
            for (int j = 0; j < pidsToMove.size(); j++) {
                ProcessID pidToMove = (ProcessID)pidsToMove.get(j);
                if (proc.getPid() == pidToMove.getPid()) {  
                        
                    ProcessTree subtree  = null;
                    if (recurse) {
                        subtree = 
                                findSubTreeByPid(pt, pidToMove.getPid());
                    } else {
                        subtree = new ProcessTree(proc); // wrapper without children
                    }

                    if (subtree == null) {
                        failed2move.add(pidToMove);
                    } else {
                            //move it and any of its decendents
                            failed2move.addAll(applyManualMovesRecurse(
                                    subtree, targetWorkload, targetContainer, recurse));
                    } 
                    
                    // remove the pid from the set of pids we will have to check again
                    pidsToMove.remove(j);
                }
            } 
        }
        pidsNotMoved[0] = new ArrayList(failed2move);
        pidsNotFound[0] = new ArrayList(pidsToMove);
    }
    
    /*
     * moves pids to the pass workload and marks them in Moves 
     */
    
    synchronized void moveProcessesToWorkload(ArrayList pidsToMove, 
            String wrkldName, boolean recurse) throws NodeException {
            
        Workload targetWorkload = null;
        ContainerMgr targetContainer = null;
        
        Workload[] allWorkloads = wklds;
        for (int i = 0; i < allWorkloads.length; i++) {
            Workload w = allWorkloads[i];
            String n = w.getName();
            if (wrkldName.equals(n)) {
                targetWorkload = w;
            }
        }
        if (targetWorkload == null) { // the workload name did not match any
            throw new NodeException(
                MessageKey.APPL_UNK_WRKLD, new Object[] {wrkldName });
        }
        
        targetContainer = getContainerByWorkload(targetWorkload);
        if (targetContainer == null) {
            NodeException ne = new NodeException(
                MessageKey.APPL_NO_CNTR_FOR_WRKLD,
                new Object[] { wrkldName });
            Log.warning(ne);
            throw ne;
        }
        Process[] allProcs;
        try {
            allProcs = Process.getProcs();
        } catch (PlatformException e) {
            NodeException ne = new NodeException(
                MessageKey.APPL_NO_PROC_LIST,
                null, 
                e);
            Log.severe(ne);
            throw ne;           
        }
        ProcessTree pt = new ProcessTree(allProcs);
        ArrayList[] pidsNotFound = {new ArrayList()};
        ArrayList[] pidsNotMoved = {new ArrayList()};
        
        applyManualMoves(pt, allProcs, pidsToMove, targetWorkload,
                          targetContainer, recurse, pidsNotFound,
                          pidsNotMoved);
        
        if (pidsNotFound[0].size() > 0) {
            throw new NodeException(
                MessageKey.APPL_PIDS_NOT_FOUND, 
                new Object[] {pidsNotFound[0].toString()});
        } 
        if (pidsNotMoved[0].size() > 0) {
            throw new NodeException(
                MessageKey.APPL_PIDS_NOT_MOVED, 
                new Object[] {pidsNotMoved[0].toString()});
        }
        
    }
    
    private TreeMap markScriptProcessesForWorkload(ArrayList pidsToMove, 
            Workload targetWorkload)  throws NodeException {
        TreeMap tMap = new TreeMap(); 
        Process[] allProcs;
        try {
            allProcs = Process.getProcs();
        } catch (PlatformException e) {
            NodeException ne = new NodeException(
                MessageKey.APPL_NO_PROC_LIST,
                null, 
                e);
            Log.severe(ne);
            throw ne;           
        }

        for (int i = 0; i < allProcs.length; i++) {
            Process proc = allProcs[i];
        
            /*
                There is a chance that a proc in our set of matching
                pids has already exited by the time we actually apply 
                the placement. Pids that have no match are simply
                not marked.
            */                
            for (int j = 0; j < pidsToMove.size(); j++) {
                ProcessID pidToMove = (ProcessID)pidsToMove.get(j);
                if (proc.getPid() == pidToMove.getPid()) {  
                    proc.setTarget(targetWorkload);   
                    tMap.put(new Long(proc.getPid()), proc);
                    // remove the pid from the set of pids we will have to check again
                    pidsToMove.remove(j);
                }
            } 
        }
        return tMap;
    }
     
    class SweepTask extends TimerTask {
        
        public void run() {
            try { 
                sweep();
            } catch (Throwable e) {
                Log.severe(
                    MessageKey.APPL_SWEEP_FAILED,
                    null,
                    e);
            } finally {
                task = new SweepTask();
                timer.schedule(task, TIME_OUT);
            }
        }
    }
    
    // This thread class is responsible for procmap script execution.
    class ScriptExecutor extends StopableThread {

        private Workload[] pmapWls = null;
        private Map invalidPermsMap;
        private Map noexistMap;

        public ScriptExecutor(String name, Workload[] pmapWls) {
            setName(name);
            this.pmapWls = pmapWls;
            this.noexistMap = new HashMap();
            this.invalidPermsMap = new HashMap();
        }

       
        public void doRun() throws InterruptedException {
            while (isShutdown() == false) {
                TreeMap newScriptProcs = new TreeMap();
                for (int i = 0; i < pmapWls.length; ++i) {
                    newScriptProcs.putAll(doWkld(pmapWls[i]));
                }
                synchronized (ApplMgr.this) {
                    ApplMgr.this.scriptProcs = newScriptProcs;
                }
                lockedSleep(TIME_OUT);
            }
        }
        
        
        TreeMap doWkld(Workload wkld) {
            int[] exitStatus = new int[1];
            String[] cmd;
            long pid = -1;
            Script[] scripts = wkld.getScripts();

            // contains ProcessIDs.
            ArrayList pids2Move = new ArrayList();

            for (int j = 0; j < scripts.length; j++) {
                String output;
                cmd = new String[] {scripts[j].getPath() +
                                    scripts[j].getScript()
                };
                File scFile = new File(cmd[0]);
                if (isValidProcmapFile(scFile, wkld) == false) {
                    continue;
                }
                ProcUtil pmapScript = new ProcUtil(cmd);
                output = pmapScript.run(exitStatus);
                if (exitStatus[0] != 0) {
                    Log.severe(MessageKey.NON_ZERO_SCRIPT_EXIT, new Object[] {
                            scFile.getAbsolutePath(),
                            wkld.getName(),
                            Integer.toString(exitStatus[0]),
                            pmapScript.getStderr()
                    });
                    continue;
                }
                if (output == null || output.length() == 0) {
                    continue;
                } else {
                    Log.finest("output from " +
                                                "procmap script " + cmd[0] +
                                                " is " + output);
                    String[] pidArr = output.split("\\s");
                    for (int k = 0; k < pidArr.length; k++) {
                        try {
                            String targetPid = pidArr[k].trim();

                            if (targetPid.length() > 0) {
                                pids2Move.add(new ProcessID(
                                        targetPid));
                            }
                        } catch (NumberFormatException nfe) {
                            Log.severe(
                                    MessageKey.SCRIPT_FORMAT_ERROR,
                                     new Object[] {
                                         scFile.getAbsolutePath(),
                                         wkld.getName(),
                                         pidArr[k]
                                    },
                                    nfe
                            );
                        }
                    }
                }
            }
            try {
                return markScriptProcessesForWorkload(pids2Move, wkld);
            } catch (NodeException ne) {
                Log.severe(ne);
            }
            /*
             * the error was logged but we still must return something, so
             * we return empty map.
             */
            return new TreeMap();
        }

        public void onShutdown() {
            Log.fine("ScriptExecutor thread, " + getName() + ", shutdown");            
        }

        private boolean isValidProcmapFile(File procmapFile, Workload wkld) {
            PlatformOsInf os = Platform.os();
            
            LogThrottle noExistLogger = getLogger(procmapFile, noexistMap);
            noExistLogger.open();
            if (!procmapFile.exists()) {
                noExistLogger.error(MessageKey.VALIDATE_SCRIPT_EXISTS,
                        new Object[] {
                            procmapFile.getAbsolutePath(),
                            wkld.getName(),
                            Log.getHostname()
                        });
                return false;
            }
            noExistLogger.close();
            
            LogThrottle invalidPermsLogger = getLogger(procmapFile, invalidPermsMap);
            invalidPermsLogger.open();
            try {
                // permissions 0755 (rwxr-xr-x)
                if (!os.hasValidGwlmPerm(procmapFile.getAbsolutePath(),
                                                    0755L)) {
                    invalidPermsLogger.error(
                        MessageKey.VALIDATE_SCRIPT_PERM,
                        new Object[] {procmapFile.getAbsolutePath(), Log.getHostname()});
                    return false;
                }
            } catch (PlatformException e) {
                Log.warning(MessageKey.VALIDATE_SCRIPT_PERM_ERR,
                    new Object[] {
                        procmapFile.getAbsolutePath(),
                        Log.getHostname(),
                        e.getMessage()
                    });
                return false;
            }
            invalidPermsLogger.close();
            
            return true;
        }
        
        private LogThrottle getLogger(File procmapFile, Map map) {
            LogThrottle throttler = (LogThrottle) map.get(procmapFile);
            if (throttler == null) {
                throttler = new ScriptLogThrottle(procmapFile);
                map.put(procmapFile, throttler);
            }
            
            return throttler;
        }

        public List getWarnings() {
            ValidateScriptUtil valScriptUtil = 
                new ValidateScriptUtil(pmapWls);
            return valScriptUtil.validateScriptFileWarn();
        }
        
    }
    
    private class ScriptThrottleMsg implements LogThrottleMsg {

        private File script;

        ScriptThrottleMsg(File script) {
            this.script = script;
        }

        public MessageKey msgSuppressBeginKey() {
            return MessageKey.SCRIPT_ERRORS_HUSH;
        }

        public Object[] msgSuppressBeginArgs(int numErr) {
            return new Object[] { script.getAbsolutePath() };
        }

        public MessageKey msgSuppressStillKey() {
            return MessageKey.SCRIPT_ERRORS_CONT;
        }

        public Object[] msgSuppressStillArgs(int numErr) {
            return new Object[] { script.getAbsolutePath(), new Long(numErr) };
        }

        public MessageKey msgSuppressEndKey() {
            return MessageKey.SCRIPT_ERRORS_END;
        }

        public Object[] msgSuppressEndArgs(int numErr) {
            return new Object[] {script.getAbsolutePath() };
        }
        
    }

    private class ScriptLogThrottle extends LogThrottle {

        ScriptLogThrottle(File procmapFile) {
            super(1,
                25,
                240,
                3600000L,
                new ScriptThrottleMsg(procmapFile));
        }
    }
}
