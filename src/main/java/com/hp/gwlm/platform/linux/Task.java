package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Task {
	// proc directory stuff
	private static final String PROC_DIR = "/proc";
	private static final String PROC_STAT = "stat";
	private static final String PROC_STATUS = "status";
	private static final String PROC_CMDLINE = "cmdline";
	private static final String PROC_EXEC = "exe";
	private static final File PROC = new File(PROC_DIR);

	// used for matching pids when filtering for pids
	private static final String ID_PATTERN = "\\d+";
	private static Pattern idPattern=Pattern.compile(ID_PATTERN);

	// used for matching stime when filtering for stime
	// stat field holding the time the process started after system boot
	private static final String STIME_PATTERN = "\\d+\\s\\(.*\\)\\s\\S\\s(\\S+\\s){19}";
	/**
	 * Group 1 keeps only the last of the 19 repeats, which is stat field 22 (the start time after
	 * boot), with its trailing space. For example, in "42 (a b) S " followed by 19 fields, the
	 * 19th of them is captured. The greedy ".*" lets the command name contain spaces and
	 * parentheses.
	 */
	private static Pattern stimePattern=Pattern.compile(STIME_PATTERN);

	// used for matching uids when filtering for application managed processes
	private static final String UID_PATTERN = "Uid:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+";
	/**
	 * Only the first of the four Uid values is captured, which is the real uid.
	 */
	private static Pattern uidPattern=Pattern.compile(UID_PATTERN);

	// used for matching ppid when filtering for application managed processes
	private static final String PPID_PATTERN = "PPid:\\s*(\\d+)";
	private static Pattern ppidPattern=Pattern.compile(PPID_PATTERN);

	// used for checking for an empty maps file
	private static final String MAPS_FILE = "maps";
	
	
	private long id=-1; //kernel task id
	private long uid;
	private long ppid;
	private String key;
	private String cmd;
	private long mask=0;
	private long nativeId;
	private long stime;
	
	static Class taskClass; 

	protected Task(long id, long mask, long ppid, long uid, 
	               String cmd, String key, long nativeId, long stime) {
		this.id = id;
		this.mask = mask;
		this.ppid = ppid;
		this.uid = uid;
		this.cmd = cmd;
		this.key = key;
		this.nativeId = nativeId;
		this.stime = stime;
	}
	
	protected Task(long id, long mask) {
		// Unknown ppid and uid are -1, cmd and key are null, there is no pset, and the start time
		// is 0.
		this(id, mask, -1, -1, null, null, Pset.INVALID_PSET_ID, 0);
	}
	
	protected long getId(){
		return id;
	}

	protected long getMask(){
		return mask;
	}
	
	protected void setMask(long mask) {
		this.mask = mask;
	}
	
	protected long getParentId(){
		return ppid;
	}
	
	protected long getNativeId(){
		return nativeId;
	}

	protected long getUid(){
		return uid;
	}
	
	protected String getKey(){
		return key;
	}
	
	protected String getCommand(){
		return cmd;
	}
	
	protected long getStartTime(){
		return stime;
	}
	
	protected final static long[] getTaskIds() throws PlatformException{
		ArrayList pids = new ArrayList();
		long[] taskIds=null;
		// A single matcher is reset for each entry so that only purely numeric entries, the task
		// directories, are kept.
		Matcher pidMatcher=idPattern.matcher("");
		
		try {
			if (!PROC.exists()) {
				throw new AssertionError("/proc file system doesn't exist");
			}
			if (!PROC.canRead()){
				throw new AssertionError("/proc file system is not readable");
			}
			if (!PROC.isDirectory()) {
				throw new AssertionError ("/proc is not a directory");
			}
		} catch (SecurityException e) {
			throw new AssertionError("java security manager prevents READ/WRITE access to /proc");
		}

		try {
			String [] list=PROC.list();
				// list() returns null on an I/O error rather than throwing.
				if (list == null) {
					throw new PlatformException(MessageKey.LINUX_NO_TASK_IDS, null);
				}
			for (int i=0; i<list.length; i++) {
				pidMatcher.reset(list[i]);
				if (pidMatcher.matches()) {
					pids.add(list[i]);
				}
			}
		} catch (SecurityException e) {
			throw new AssertionError("java security manager prevents READ/WRITE access to /proc");
		}
		
		// These parses cannot fail on format, because every entry matched "\d+".
		taskIds=new long[pids.size()];
		for (int i=0; i<pids.size(); i++)
			taskIds[i] = (Long.parseLong((String)pids.get(i)));
		
		return taskIds;
	}
			
	protected final static Task[] getTasks() throws PlatformException {
		long[] taskIds = getTaskIds();
		long mask;
		ArrayList tasks = new ArrayList();
		
		for (int i = 0; i < taskIds.length; i++) {
			try {
				mask = Pset.getMask(taskIds[i]);
			} catch (NoSuchProcessPlatformException e) {
				// A task that disappears between listing and the mask query is dropped rather than
				// failing the whole scan.
				continue; // the task exited since it was listed
			}
			tasks.add(new Task(taskIds[i], mask));
		}
		// A typed array is passed so the result is a Task[] and not an Object[].
		return (Task[]) tasks.toArray(new Task[tasks.size()]);
	}
	
	protected final static void getTaskStime(long taskId, long[] stime) 
		throws PlatformException, LostTaskException {
		
		String line;
		line=getTaskStatFile(taskId);
		// The caller's one-element array receives the start time at index 0.
		stime[0]=parseStime(taskId, line);
	} 
	
	private static String getTaskStatFile(long taskId) 
		throws PlatformException, LostTaskException { 
		
		File stat= new File(PROC_DIR + "/" + Long.toString(taskId)+"/"+PROC_STAT);
		BufferedReader br=null;
	
		try {
			br=new BufferedReader(new FileReader(stat));
			// The stat file is a single line, so only the first line is read.
			return br.readLine();
		} catch (FileNotFoundException e) {
			//most likely the process exited between the initial getTaskIds() and
			// the call we're in
			throw new LostTaskException();
		} catch (IOException e) {
			throw new PlatformException(MessageKey.FILE_NO_READ, 
				new Object[] {stat.getAbsolutePath()});
		} catch (SecurityException e) {
			throw new AssertionError("java security manager prevents READ access to "+stat.getAbsolutePath());
		} finally {
			if (br != null) {
				// A failure to close is ignored, so that the value already read or the exception
				// already thrown is preserved.
				try { br.close(); } catch (IOException e) { }
			}
		}
	}
	
	private static long parseStime(long taskId, String line) 
		throws PlatformException {
		
		long stime =-1;
		
		Matcher stimeMatcher=stimePattern.matcher(line);

		if (stimeMatcher.lookingAt() && stimeMatcher.groupCount() >= 1) {
			// The captured group ends with the separator whitespace, so it has to be trimmed
			// before parsing.
			stime=Long.parseLong(stimeMatcher.group(1).trim());
			return stime;
		}
		throw new PlatformException(MessageKey.UNABLE_DISCOVER_TASK_STIME,
			new Object[] {Long.toString(taskId), line});
	}
	
	protected final static Task[] getAppMgrTasks() throws PlatformException {
		long[] ppid = new long[1];
		long[] uid = new long[1];
		String[] cmd = new String[1];
		String[] key = new String[1];
		long[] stime = new long[1];
		long mask, nativeid;

		long[] taskIds = getTaskIds();
		ArrayList tasks = new ArrayList();
		
		for (int i = 0; i < taskIds.length; i++){
			try {
				// Tasks whose maps file is empty, such as kernel threads with no user mappings,
				// are left out.
				if (!hasEmptyMapsFile(taskIds[i])){
					// The one-element out arrays are reused for every task. A field that a task's
					// files do not supply keeps whatever value was last written into it.
					getTaskInfo(taskIds[i], ppid, uid, cmd, key);
					getTaskStime(taskIds[i], stime);
					mask = Pset.getMask(taskIds[i]);
					// A null pset means the task is not assigned to one, which is recorded as
					// INVALID_PSET_ID.
					Pset pset = PlatformPset.taskAssignedTo(taskIds[i]);
					if (pset == null) { 
						nativeid = Pset.INVALID_PSET_ID; 
					} else { 
						nativeid = pset.getId(); 
					}
                    tasks.add(new Task(taskIds[i], mask, ppid[0], uid[0], 
					                   cmd[0], key[0], nativeid, stime[0]));
 				}
			} catch (LostTaskException e) {
				//the process may have exited in the meantime; skip it
			} catch (NoSuchProcessPlatformException e) {
				//the process may have exited in the meantime; skip it
			}
		}
		
		return (Task[]) tasks.toArray(new Task[tasks.size()]);
	}
	
	protected final static void getTaskInfo(long taskId, long[] ppid, long[] uid, 
			String[] cmd, String[] key) 
			throws PlatformException, LostTaskException {
		
		// Each out-parameter must be a one-element array, and index 0 receives the result.
		assert ppid.length == 1 && uid.length == 1 && cmd.length==1 && key.length == 1;
		assignPpidUid(taskId, ppid, uid);
		assignKey(taskId, key);
		assignCmd(taskId, cmd);
	}
	
	private static void assignPpidUid(long taskId, long[] ppid, long[] uid) 
			throws PlatformException, LostTaskException {
		
		BufferedReader br;
		String line;
		File stat= new File(PROC_DIR + "/" + Long.toString(taskId)+"/"+PROC_STATUS);
		Matcher uidMatcher=uidPattern.matcher("");
		Matcher ppidMatcher=ppidPattern.matcher("");
		
		try {
			br=new BufferedReader(new FileReader(stat));
		} catch (FileNotFoundException f) {
			//most likely the process exited between the initial getTaskIds() and 
			// the getAppMgrTasks() we're in
			throw new LostTaskException();
		} catch (SecurityException e) {
			throw new AssertionError("java security manager prevents READ access to "+stat.getAbsolutePath());
		}
		
		try {
			while ((line=br.readLine()) != null) {
				uidMatcher.reset(line);
				ppidMatcher.reset(line);
		
				// The else-if means a line that starts with "Uid:" is never tested for "PPid:".
				// Lines matching neither are ignored.
				if (uidMatcher.lookingAt()) {
					if (uidMatcher.groupCount() >= 1) {
						uid[0] = Long.parseLong(uidMatcher.group(1));
					}
				}
				else if (ppidMatcher.lookingAt()) {
					if (ppidMatcher.groupCount() >= 1) {
						ppid[0] = Long.parseLong(ppidMatcher.group(1));
					}
				}
			}
			br.close();
		} catch (IOException e){
			throw new PlatformException(MessageKey.FILE_NO_READ, 
				new Object[] {stat.getAbsolutePath()}, e);
		}
	}
	
	private static void assignKey(long taskId,String[] key) 
			throws PlatformException {
		
		String execPath = PROC_DIR + "/" + Long.toString(taskId)+
			"/"+PROC_EXEC;
	
		PlatformOs.getInstance().getKey(execPath,key);
	}

	
	private static void assignCmd(long taskId, String[] cmd)
			throws PlatformException, LostTaskException {
		
		BufferedReader br;
		int ch;
		StringBuffer sb= new StringBuffer();
		File cmdFile= new File(PROC_DIR + "/" + Long.toString(taskId)+"/"+PROC_CMDLINE);
		
		try {
			br=new BufferedReader(new FileReader(cmdFile));
		} catch (FileNotFoundException e) {
			//most likely the process exited between the initial getTaskIds() and 
			// the getAppMgrTasks() we're in
			throw new LostTaskException();
		}

		try {
		
			// arguments are separated by NUL characters
			while ((ch=br.read()) != -1) {
				// NUL separators become spaces, so a trailing NUL leaves a trailing space. For
				// example, "ls\0-l\0" becomes "ls -l ".
				if (ch==0) {
					sb.append(" ");
				} else {
					sb.append((char)ch);
				}
			}
			br.close();
		} catch (IOException e){ 
			throw new PlatformException(MessageKey.FILE_NO_READ, 
				new Object[] {cmdFile.getAbsolutePath()}, e);
		} catch (SecurityException e) {
			throw new AssertionError("java security manager prevents READ access to "+cmdFile.getAbsolutePath());
		}
		cmd[0] = sb.toString();
	}

	public static boolean hasEmptyMapsFile(long taskId) 
		throws PlatformException, LostTaskException {
		
		File maps = new File(PROC_DIR + "/" + Long.toString(taskId)+"/"+MAPS_FILE);
		BufferedReader br;
		String line;
		boolean nullStatus=false;
		
		try {
			br = new BufferedReader(new FileReader(maps));
			line=br.readLine();
			// The file counts as empty only when its very first read yields end of stream.
			if (line == null) {
				nullStatus = true;
			}
			br.close();
			return nullStatus;
		} catch (SecurityException e) {
			throw new AssertionError("prevents READ access to "+maps.getAbsolutePath());
		} catch (FileNotFoundException e) {
			//most likely the process exited between the initial getTaskIds() and 
			// the getAppMgrTasks() we're in
			throw new LostTaskException();
		} catch (IOException e) {
			throw new PlatformException(MessageKey.FILE_NO_READ, 
				new Object[] {maps.getAbsolutePath()});
		}
	}
	
	public String toString() {
		return new StringBuffer("[pid: ").append(id).append(" mask: ").append(mask).
			append(" uid: ").append(uid).append(" ppid: ").
			append(ppid).append(" cmd: ").append(cmd).
			append(" key: ").append(key).
			append(" nativeid: ").append(nativeId).append("]").toString();
	}

	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			// The checked exception is turned into an error, with the original kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
		}
	}

}
