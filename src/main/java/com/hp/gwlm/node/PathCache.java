/*
 * Keeps one shared instance that maps platform file keys to workloads, application paths to the
 * keys of the files those paths match, and holds a set of shell keys. refresh throws the old
 * instance away and builds a new one. For each workload it turns each application path into
 * concrete files, either a single existing file or the directory entries the path matches through
 * fnmatch. It records their keys per application and per workload, then rebuilds the shell set.
 * lookup, appContainsKey and lookupShell read those tables under the class lock. Path problems
 * found along the way are kept as message strings in the instance, so they are dropped together
 * with it.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * PathCache is a cache that tracks <system id, application path> pairs.
 * Provides containment access routines.
 */
class PathCache {
    /**
     * getBasename splits on the first whitespace run, so a command line such as "perl -w" yields
     * "perl".
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Null until getInstance first creates it; clear sets it back to null.
     */
    private static PathCache instance = null;

    /**
     * Platform file key to the workloads whose applications matched a file with that key; lookup
     * reads each entry as a list.
     */
    private MultiMap cache;
    /**
     * Application path to the keys of every file that path matched.
     */
    private MultiMap appCache;
    private TreeSet shells;
    /**
     * Warning texts from path checks; a fresh empty list comes with each new instance.
     */
    private ArrayList warnings;

    /**
     * Shared result for unknown keys, so a miss allocates nothing.
     */
    private final static Workload[] EMPTY_WORKLOAD = new Workload[0];

    private PathCache() {
        cache = new MultiMap();
        appCache = new MultiMap();
        shells = new TreeSet();
        warnings = new ArrayList();
    }

    /**
     * Hands out the live list of the current instance, not a copy.
     */
    static synchronized List getWarnings() {
        return getInstance().warnings;
    }

    private static void addWarning(String s) {
        getInstance().warnings.add(s);
    }

    /**
     * The platform fills a one-element array as an output parameter. On failure null is returned,
     * and the failure is logged only when the absolute path is already canonical; if resolving the
     * canonical path throws, it is logged anyway.
     */
    static String getKey(File f) {
        try {
            String[] key = new String[1];
            Platform.os().getKey(f.getAbsolutePath(), key);
            return key[0];
        }
        catch (PlatformException e) {
            // Ignore file types we don't understand
            try {
                if (f.getAbsolutePath().equals(f.getCanonicalPath()))
                    Log.log(Level.WARNING, e);
            }
            catch (Exception ne) {
                Log.log(Level.WARNING, e);
            }
            return null;
        }
    }

    /**
     * Files the platform cannot key are skipped, so they never map to w.
     */
    private void insert(Workload w, List files) {
        for (Iterator i = files.iterator(); i.hasNext();) {
            String key = getKey((File)i.next());
            if (key != null)
                cache.put(key, w);
        }
    }

    /**
     * Same key lookup as getKey but on the application's path, and every failure is logged.
     */
    static String buildKey(Application app) {
        File f = new File(app.getPath());
        try {
            String[] key = new String[1];
            Platform.os().getKey(f.getAbsolutePath(), key);
            return key[0];
        }
        catch (PlatformException e) {
            Log.log(Level.WARNING, e);
            return null;
        }
    }

    private static synchronized PathCache getInstance() {
        if (instance == null)
            instance = new PathCache();
        return instance;
    }

    /**
     * The next getInstance call builds empty tables and an empty warning list.
     */
    static synchronized void clear() {
        instance = null;
    }

    /**
     * Copies the stored list into a new array, so callers cannot change the cache through it.
     */
    static synchronized Workload[] lookup(String key) {
        List list = getInstance().cache.get(key);
        return list != null ?
                   (Workload[])list.toArray(new Workload[list.size()])
                 : EMPTY_WORKLOAD;
    }

    /**
     * Entries are filed under the path string, so two applications with equal paths share one
     * entry.
     */
    private void insertApp(Application a, File[] files) {
        for (int i = 0; i < files.length; i++) {
            String key = getKey(files[i]);
            if (key != null)
                appCache.put(a.getPath(), key);
        }
    }

    static synchronized boolean appContainsKey(Application app,
        String key) {

        List list = getInstance().appCache.get(app.getPath());
        // Applications whose path matched no files have no entry
        return list != null && list.contains(key);
    }

    static synchronized boolean lookupShell(String key) {
        return getInstance().shells.contains(key);
    }

    static String getDirectory(Application appl) {
        return getDirectory(appl.getPath());
    }

    static String getDirectory(String path) {
        if (path == null)
            return null;
        File f = new File(path);
        if (f.isDirectory())
            return null;
        int idx = path.lastIndexOf(System.getProperty("file.separator"));
        if (idx == -1)
            return null;
        return path.substring(0,idx+1);
    }

    /**
     * With "/" as separator, "/usr/bin/perl -w" gives "perl -w" after the last separator, then
     * "perl". It returns null for null or an existing directory.
     */
    static String getBasename(String path) {
        if (path == null)
            return null;
        File f = new File(path);
        if (f.isDirectory())
            return null;
        int idx = path.lastIndexOf(System.getProperty("file.separator"));
        String basename;
        if (idx == -1)
            basename = path;
        else
            basename = path.substring(idx+1, path.length());
        return WHITESPACE_PATTERN.split(basename, 2)[0];
    }

    /**
     * Loops until the platform returns null, keeping keys of existing regular files only; a
     * PlatformException ends the loop but keeps the shells already added.
     */
    synchronized void refreshShells() {
        try {
            String shell;
            while ((shell=Platform.os().getUserShell())!=null) {
                File f = new File(shell);
                if (f.isFile() && f.exists()) {
                    String key = getKey(f);
                    if (key != null)
                        shells.add(key);
                }
            }
        }
        catch (PlatformException pe) {
            Log.log(Level.WARNING, pe);
        }
    }

    /**
     * getInstance runs right after clear so that instance is non-null for insertFiles and for the
     * refreshShells call after the loop.
     */
    static synchronized void refresh(Workload[] wklds) {
        clear();
        getInstance(); // Use the new instance

        for (int i=0; i<wklds.length; i++) {
	  // Accepts a non-directory file if it matches, with fnmatch flag 0, the path of any
	  // application in this workload.
	  class DefaultFilter implements FileFilter {
	      private Application[] appls;
	      DefaultFilter(Workload w) {
		  // Use a private copy to protect against repopulate in the
		  // workload being copied.
		  appls = w.getApplications();
	      }
	      public boolean accept(File file) {
		  if (file.isDirectory())
		      return false;
		  for (int i=0; i<appls.length; i++) {
		      if (true == Platform.os().fnmatch(appls[i].getPath(),
				      file.getAbsolutePath(), 0))
			  return true;
		  }
		  return false;
	      }
	  }
	  insertFiles(wklds[i], new DefaultFilter(wklds[i]));
        }

        // Fill in all the shells that this node handles; this must be done
        // each time this routine is called
        instance.refreshShells();
    }

    /**
     * The message gets the file separator and the rejected name as its arguments.
     */
    private static void checkApplAltName(String altName){
        if (!ApplFile.isValidGwlmAppAltPath(altName))
            addWarning(Utils.getMessageText(MessageKey.INVALID_APPL_ALT_NAME,
                new Object[] {
                    System.getProperty("file.separator"),
                            altName }));
    }

    /**
     * Null entries are skipped.
     */
    private static void checkApplAltNames(String[] altNames){
        for (int i = 0; i < altNames.length; i++) {
            if (altNames[i] != null)
                checkApplAltName(altNames[i]);
        }
    }

    /**
     * Returns null when the path is null, invalid, or has no directory part, and a one-element
     * array for an existing file. Otherwise it returns the filtered directory listing, which may
     * be null or empty; that case only adds a PATH_NO_MATCH warning. A null w shows as "<unknown>"
     * in messages.
     */
    static File[] getFiles(Application appl, FileFilter filter, Workload w) {
        /*
         * If there is no current application path, then
         * ignore this entry.
         */
        if (appl.getPath() == null)
            return null;

        String wkldName = (w == null) ? "<unknown>" : w.getName();

        checkApplAltNames(appl.getAltNames());

        ApplFile f = new ApplFile(appl.getPath());
        if (!f.isValidGwlmAppPath()) {
            addWarning(Utils.getMessageText(
                MessageKey.INVALID_APPL_PATH_WRKLD,
                new Object[] {
                    System.getProperty("file.separator"),
                            appl.getPath(), wkldName }));
            return null;
        }

        // An existing file is taken as is, without pattern matching.
        if (f.isFile())
            return new File[] {new File(f.getAbsolutePath())};

        String dir;

        if ((dir=getDirectory(appl)) == null) {
            addWarning(Utils.getMessageText(MessageKey.PATH_INVALID_WILD,
                new Object[] { appl.getPath() }));
            return null;
        }

        File dirFile = new File(dir);
        // listFiles gives null when dir is not a readable directory.
        File[] files = dirFile.listFiles(filter);

        if (files == null || files.length == 0)
            addWarning(Utils.getMessageText(MessageKey.PATH_NO_MATCH,
                new Object[] { appl.getPath(), wkldName }));

        return files;
    }

    /**
     * The wrapping filter also requires a match on this application's own path, so each
     * application records only its own files. allFiles merges them without duplicate File entries,
     * so the workload is inserted once per distinct file.
     */
    private static void insertFiles(Workload w, final FileFilter filter) {
        // Only refresh calls this, after creating the instance.
        assert instance != null;

        Application[] appls = w.getApplications();
        ArrayList allFiles = new ArrayList();
        for (int i=0; i<appls.length; i++) {
            final Application appl = appls[i];
            File[] files = getFiles(appl, new FileFilter() {
                public boolean accept(File file) {
                    return filter.accept(file)
                        && Platform.os().fnmatch(appl.getPath(),
                               file.getAbsolutePath(), 0);
                }
            }, w);
            if (files != null && files.length != 0) {
                instance.insertApp(appls[i], files);
                for (int j=0; j<files.length; j++)
                    if (!allFiles.contains(files[j]))
                        allFiles.add(files[j]);
            }
        }
        instance.insert(w, allFiles);
    }
}
