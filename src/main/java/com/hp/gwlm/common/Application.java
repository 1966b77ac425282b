package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * An application of a workload: the path of its executable (which may hold
 * wildcards) and, optionally, the alternate names its processes run under.
 * The agent matches running processes against these (see node.PathCache);
 * whether the path is valid on the agent's platform is checked there.
 */
public class Application implements Serializable, Cloneable {

    private static final long serialVersionUID = 5190465728117300622L;

    private String path;
    private String[] altNames;

    /**
     * An application without alternate names.
     * @throws GwlmException the path is null or blank
     */
    public Application(String path) throws GwlmException {
        this(path, null);
    }

    /**
     * @param path the executable path
     * @param altNames alternate process names, or null for none
     * @throws GwlmException the path is null or blank
     */
    public Application(String path, String[] altNames) throws GwlmException {
        if (path == null || path.trim().length() == 0) {
            throw new GwlmException(MessageKey.INVALID_APPL_PATH_WRKLD,
                new Object[] { System.getProperty("file.separator"), path, "<unknown>" });
        }
        this.path = path;
        this.altNames = (altNames == null) ? new String[0] : (String[]) altNames.clone();
    }

    /** @return the executable path. */
    public String getPath() {
        return path;
    }

    /** @return the alternate names; empty, never null, when there are none. */
    public String[] getAltNames() {
        return (String[]) altNames.clone();
    }

    public Object clone() {
        try {
            Application copy = (Application) super.clone();
            copy.altNames = (String[]) altNames.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class is Cloneable
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Equal when the paths are equal and the alternate names are the same set. */
    public boolean equals(Object obj) {
        if (!(obj instanceof Application)) {
            return false;
        }
        Application other = (Application) obj;
        return path.equals(other.path)
            && new HashSet(Arrays.asList(altNames)).equals(new HashSet(Arrays.asList(other.altNames)));
    }

    public int hashCode() {
        return path.hashCode();
    }

    /** Copies the given list of Application into an array. */
    public static Application[] toArray(Collection list) {
        return (Application[]) list.toArray(new Application[list.size()]);
    }
}
