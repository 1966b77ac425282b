package com.hp.gwlm.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** This class contains helper functions for ContainerDescriptor objects.
 * 
 */
public class CdUtils {
    
    /** Helper class used to visit list of ContainerDescriptors, so the same implementation can search several lists. 
     */
    static abstract class CdArrayVisitor {
        
        /** Subclass must implement this method to return true when a match is found.
         * @param arg the object to match against.
         * @param cd the cd to match against.
         * @return true if it should be considered a match hit.
         */
        abstract boolean visitCd(Object arg, ContainerDescriptor cd);
        
        /** Returns true if the object we are trying to match is valid.  Subclasses can override to restrict the arg passed in to match against.  
         * @param argObj the object to match against.
         * @return true if the object is valid for matching.
         */
        boolean validate(Object argObj) { return true; }
        
        /** Call this method to visit each of the ContainerDescriptors starting a specified index.
         * @param arg the object to match against.
         * @param start the starting index for the array.
         * @param cds the array of ContainerDescriptors
         * @return index of the match, or -1
         */
        int visit(Object arg, int start, ContainerDescriptor[] cds) {
            if (validate(arg) && cds != null) {
                for (int i=start; i>=0 && i<cds.length; i++) {
                    ContainerDescriptor cd = cds[i];
                    if (cd != null) {
                        if (visitCd(arg, cd)) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }
        
        /**
         * @param arg the object to match against.
         * @param cds the array of ContainerDescriptors to attempt to match.
         * @return match result, or null
         */
        ContainerDescriptor visit(Object arg, ContainerDescriptor[] cds) {
            int idx = visit(arg, 0, cds);
            if (idx >= 0) {
                return cds[idx];
            }
            return null;
        }
        
        /**
         * @param arg the object to match against.
         * @param cdArrays the arrays of ContainerDescriptors to attempt to match.
         * @return match result, or null
         */
        ContainerDescriptor visit(Object arg, ContainerDescriptor[][] cdArrays) {
            if (validate(arg) && cdArrays != null) {
                for (int i=0; i<cdArrays.length; i++) {
                    ContainerDescriptor[] cds = cdArrays[i];
                    ContainerDescriptor cd = visit(arg, cds);
                    if (cd != null) {
                        return cd;
                    }
                }
            }
            return null;
        }
    }

    /** Helper class used to visit list of ContainerDescriptors using String arguments.
     */
    static abstract class StrArgCdVisitor extends CdArrayVisitor {
        
        boolean validate(Object arg) { 
            return (arg != null && arg instanceof String); 
        }
    }

    /** Helper class used to visit list of ContainerDescriptors and convert to String to match against String argument.
     */
    static abstract class StrMatchCdVisitor extends StrArgCdVisitor {
        
        boolean visitCd(Object arg, ContainerDescriptor cd) {
            return arg.equals(getCdMatchStr(cd));
        }

        abstract String getCdMatchStr(ContainerDescriptor cd);
    }

    /** Find a given ContainerDescriptor in an array of ContainerDescriptors using equality, not equals comparisons.
     * @param cd the ContainerDescriptor to be found.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor, or -1 if not found.
     */
    public static int findCdIndex(ContainerDescriptor cd, ContainerDescriptor[] cds) {
        if (cd != null && cds != null) {
            for (int i=0; i<cds.length; i++) {
                if (cd == cds[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Retrieves a given ContainerDescriptor from an array of ContainerDescriptors.
     * @param cd the ContainerDescriptor to look for.
     * @param cds the array of ContainerDescriptors.
     * @return the ContainerDescriptor, or null.
     */
    public static ContainerDescriptor findCd(ContainerDescriptor cd, ContainerDescriptor[] cds) {
        int i = findCdIndex(cd, cds);
        if (i >= 0) {
            return cds[i];
        }
        return null;
    }

    /** Finds the index of the first ContainerDescriptor with the specified ID.
     * @param cdID the ID of the ContainerDescriptor to look for. 
     * @param cds the array of ContainerDescriptors.
     * @return the index of the first ContainerDescriptor, or -1 if no ContainerDescriptors match the specified ID.
     */
    public static int findCdIndexById(long cdID, ContainerDescriptor[] cds) {
        if (cds != null) {
            for (int i=0; i<cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null && cd.getID() == cdID) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Finds the first ContainerDescriptor with the specified ID.
     * @param cdID the ID of the ContainerDescriptor to look for. 
     * @param cds the array of ContainerDescriptors.
     * @return the first ContainerDescriptor with the specified ID.
     */
    public static ContainerDescriptor findCdById(long cdID, ContainerDescriptor[] cds) {
        int idx = findCdIndexById(cdID, cds);
        if (idx >= 0) {
            return cds[idx];
        }
        return null;
    }

    /** Finds the index of the ContainerDescriptor with the specified unique ID, or -1.
     * @param idStr the unique ID of the ContainerDescriptor to look for. 
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor with the specified unique ID, or -1.
     */
    public static int findCdIndexByUniqueIdString(String idStr, ContainerDescriptor[] cds) {
        if (idStr != null && cds != null) {
            for (int i=0; i<cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null && cd.uniqueIdStringMatch(idStr)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Finds the ContainerDescriptor with the specified uniqueID string.
     * @param idStr the unique ID of the ContainerDescriptor to look for. 
     * @param cds the array of ContainerDescriptors.
     * @return the first ContainerDescriptor with the specified unique ID.
     */
    public static ContainerDescriptor findCdByUniqueIdString(String idStr, ContainerDescriptor[] cds) {
        int idx = findCdIndexByUniqueIdString(idStr, cds);
        if (idx > -1) { 
            return cds[idx]; 
        }
        return null;
    }

    /** Helper class used to get the next ContainerDescriptor with the specified type string.
     */
    static class FindByTypeVisitor extends StrMatchCdVisitor {
        
        public String getCdMatchStr(ContainerDescriptor cd) {
            return cd.getType();
        }
    }
    
    private static StrMatchCdVisitor findByTypeObj = new FindByTypeVisitor();
    
    /** Finds the index of the next ContainerDescriptor with the specified type string. 
     * @param type the Type of the ContainerDescriptor to look for.
     * @param start the initial search index to start at within the array.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor with the specified Type, or -1.
     */
    public static int findCdIndexOfType(String type, int start, ContainerDescriptor[] cds) {
        return findByTypeObj.visit(type, start, cds);
    }

    /** Finds the first ContainerDescriptor with the specified type string. 
     * @param type the Type of the ContainerDescriptor to look for.
     * @param cds the array of ContainerDescriptors.
     * @return the next ContainerDescriptor with the specified Type.
     */
    public static ContainerDescriptor findCdByType(String type, ContainerDescriptor[] cds) {
        return findByTypeObj.visit(type, cds);
    }

    /** Finds the first ContainerDescriptor with the specified type string. 
     * @param type the Type of the ContainerDescriptor to look for.
     * @param cdArrays the arrays of ContainerDescriptors.
     * @return the next ContainerDescriptor with the specified Type.
     */
    public static ContainerDescriptor findCdByType(String type, ContainerDescriptor[][] cdArrays) {
        return findByTypeObj.visit(type, cdArrays);
    }

    /** Finds the index of the ContainerDescriptor marked as default.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor marked as default, or -1.
     */
    public static int findDefaultIndex(ContainerDescriptor[] cds) {
        if (cds != null) {
            for (int i=0; i<cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null && cd.isDefault()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Finds the ContainerDescriptor marked as default.
     * @param cds the array of ContainerDescriptors.
     * @return the ContainerDescriptors marked as default.
     */
    public static ContainerDescriptor findDefault(ContainerDescriptor[] cds) {
        int idx = findDefaultIndex(cds);
        if (idx > -1) { 
            return cds[idx]; 
        }
        return null;
    }

    /** Helper class used to get the next ContainerDescriptor with the specified name string.
     */
    static class FindByNameVisitor extends StrMatchCdVisitor {
        
        public String getCdMatchStr(ContainerDescriptor cd) {
            return cd.getName();
        }
    }
    
    private static StrMatchCdVisitor findByNameObj = new FindByNameVisitor();
    
    /** Finds the index of the next ContainerDescriptor with the specified name string. 
     * @param nameStr the name of the ContainerDescriptor to look for.
     * @param start the initial search index to start at within the array.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor with the specified name, or -1.
     */
    public static int findNextCdIndexByName(String nameStr, int start, ContainerDescriptor[] cds) {
        return findByNameObj.visit(nameStr, start, cds);
    }

    
    /** Helper class used to get the next ContainerDescriptor of a given sibling string.
     */
    static class FindNextSiblingVisitor extends StrArgCdVisitor {
        
        public boolean visitCd(Object arg, ContainerDescriptor cd) {
            return cd.isSiblingOf((String)arg);
        }
    }
    
    private static StrArgCdVisitor findNextSiblingVisitor = new FindNextSiblingVisitor();
    
    /** Returns the index of the next sibling within the list of ContainerDescriptors. 
     * @param sibIdStr the sibling ID string to match against.
     * @param start the initial search index to start at within the array.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor that is a sibling, or -1.
     */
    public static int findNextSiblingIndex(String sibIdStr, int start, ContainerDescriptor[] cds) {
        return findNextSiblingVisitor.visit(sibIdStr, start, cds);
    }

    /** Returns the index of the next sibling within the list of ContainerDescriptors. 
     * @param sib the ContainerDescriptor to match against.
     * @param start the initial search index to start at within the array.
     * @param cds the array of ContainerDescriptors.
     * @return the index of the ContainerDescriptor that is a sibling, or -1.
     */
    public static int findNextSiblingIndex(ContainerDescriptor sib, int start, ContainerDescriptor[] cds) {
        String idStr = sib.getSiblingMatchingString();
        return findNextSiblingIndex(idStr, start, cds);
    }

    /** Returns the next sibling within the list of ContainerDescriptors. 
     * @param sib the ContainerDescriptor to match against.
     * @param start the initial search index to start at within the array.
     * @param cds the array of ContainerDescriptors.
     * @return the ContainerDescriptor that is a sibling, or null.
     */
    public static ContainerDescriptor findNextSibling(ContainerDescriptor sib, int start, ContainerDescriptor[] cds) {
        int idx = findNextSiblingIndex(sib, start, cds);
        if (idx > -1) {
            return cds[idx];
        }
        return null;
    }

    /** Returns a list of the ContainerDescriptors that are a sibling of the ContainerDescriptor.
     * @param sib ContainerDescriptor in question.
     * @param cdArrays the arrays of ContainerDescriptors that we will be matching.
     * @return the array of sibling ContainerDescriptors.
     */
    public static ContainerDescriptor[] findSiblings(ContainerDescriptor sib, ContainerDescriptor[][] cdArrays) {
        ArrayList sa = new ArrayList();
        if (cdArrays != null && sib != null) {
            String sibIdStr = sib.getSiblingMatchingString();
            for (int i=0; i<cdArrays.length; i++) {
                ContainerDescriptor[] cds = cdArrays[i];
                if (cds != null) {
                    int idx = 0;
                    while ((idx=findNextSiblingIndex(sibIdStr, idx, cds)) >= 0) {
                        sa.add(cds[idx]);
                        idx++;
                    }
                }
            }
        }
        ContainerDescriptor[] cds = new ContainerDescriptor[sa.size()];
        return (ContainerDescriptor[])sa.toArray(cds);
    }
    
    /** Returns an array of the ContainerDescriptors that are a sibling of the ContainerDescriptor within two arrays of ContainerDescriptors.
     * @param sib ContainerDescriptor in question.
     * @param cds1 the first array of ContainerDescriptors that we will be matching first.
     * @param cds2 the second array of ContainerDescriptors that we will be matching.
     * @return the array of sibling ContainerDescriptors.
     */
    public static ContainerDescriptor[] findSiblings(ContainerDescriptor sib, ContainerDescriptor[] cds1, ContainerDescriptor[] cds2) {
        ContainerDescriptor[][] cdArrays = { cds1, cds2 };
        return findSiblings(sib, cdArrays);
    }

    /** Returns an array of the ContainerDescriptors that are a sibling of the ContainerDescriptor. 
     * @param sib ContainerDescriptor in question.
     * @param cds the array of ContainerDescriptors that we will be matching.
     * @return the array of sibling ContainerDescriptors.
     */
    public static ContainerDescriptor[] findSiblings(ContainerDescriptor sib, ContainerDescriptor[] cds) {
        return findSiblings(sib, cds, null);
    }

    /** Returns an array of the ContainerDescriptors that are children of the parent ContainerDescriptor within an array of ContainerDescriptors.
     * @param parent ContainerDescriptor in question.
     * @param cdArrays the arrays of ContainerDescriptors that will be matched.
     * @return the array of child ContainerDescriptors.
     */
    public static ContainerDescriptor[] findChildren(ContainerDescriptor parent, ContainerDescriptor[][] cdArrays) {
        ArrayList sa = new ArrayList();
        if (cdArrays != null && parent != null) {
            for (int i=0; i<cdArrays.length; i++) {
                ContainerDescriptor[] cds = cdArrays[i];
                if (cds != null) {
                    for (int j=0; j<cds.length; j++) {
                        if (parent.isParentOf(cds[j])) {
                            sa.add(cds[j]);
                        }
                    }
                }
            }
        }
        ContainerDescriptor[] cds = new ContainerDescriptor[sa.size()];
        return (ContainerDescriptor[])sa.toArray(cds);
    }
    
    /** Returns an array of the ContainerDescriptors that are children of the parent ContainerDescriptor within two arrays of ContainerDescriptors.
     * @param parent ContainerDescriptor in question.
     * @param cds1 the first array of ContainerDescriptors that we will be matching first.
     * @param cds2 the second array of ContainerDescriptors that we will be matching.
     * @return the array of child ContainerDescriptors.
     */
    public static ContainerDescriptor[] findChildren(ContainerDescriptor parent, ContainerDescriptor[] cds1, ContainerDescriptor[] cds2) {
        ContainerDescriptor[][] cdArrays = { cds1, cds2 };
        return findChildren(parent, cdArrays);
    }

    /** Returns an array of the ContainerDescriptors that are children of the parent ContainerDescriptor. 
     * @param parent ContainerDescriptor in question.
     * @param cds the array of ContainerDescriptors that we will be matching.
     * @return the array of child ContainerDescriptors.
     */
    public static ContainerDescriptor[] findChildren(ContainerDescriptor parent, ContainerDescriptor[] cds) {
        return findChildren(parent, cds, null);
    }

    /** Find the chain of ancestors in 'cds' of the given ContainerDescriptor, nearest parent first.
     */
    static ArrayList findAncestorCds(ContainerDescriptor cd, ContainerDescriptor[] cds) {
        ArrayList list = new ArrayList();
        ContainerDescriptor parent = cd;
        while (true) {
            parent = parent.findParent(cds);
            if (parent == null) {
                break;
            }
            list.add(parent);
        }
        return list;
    }

    /** Returns the ContainerDescriptor from the specified list of ContainerDescriptors with the specified workloadID (or null).
     */
    public static ContainerDescriptor findCdByWorkloadId(long workloadId, ContainerDescriptor[] cds) {
        if (cds != null) {
            for (int i=0; i<cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null && workloadId == cd.getWkldID()) {
                    return cd;
                }
            }
        }
        return null;
    }

    /** Finds the resolved host name for the specified workload currently mapped to the ContainerDescriptors.
     */
    public static String findHostnameforWkld(Workload wkld, ContainerDescriptor[] cds) {
        String host = "";
        ContainerDescriptor cd = findCdByWorkloadId(wkld.getID(), cds);
        if (cd != null) {
            host = cd.getHostName();
        }
        return host;
    }

    /** Order the ContainerDescriptor array so the 'most parent' cds come first.
     * @param cds array of ContainerDescriptors
     * @return copy of the ContainerDescriptors within the array in order of their parents.
     */
    public static ContainerDescriptor[] orderCds(ContainerDescriptor[] cds) {
        int n = cds.length;
        MultiMap mm = new MultiMap();
        for (int i=0; i<n; i++) {
            ContainerDescriptor cd = cds[i];
            String type;
            if (cd != null) {
                type = cd.getType();
            } else {
                type = "null";
            }
            mm.put(type, cd);
        }
        ArrayList cdList = new ArrayList();
        String[] types = ContainerTypes.listTypes();
        for (int i=0; i<types.length; i++) {
            String key = types[i];
            if (mm.containsKey(key)) {
                cdList.addAll(mm.get(key));
            }
        }
        cdList.addAll(mm.get("null"));
        return (ContainerDescriptor[])cdList.toArray(cds);
    }

    /** Order the ContainerDescriptors of a Collection so the 'most parent' cds come first. */
    public static ContainerDescriptor[] orderCds(Collection cdCollection) {
        int n = cdCollection.size();
        ContainerDescriptor[] cds = new ContainerDescriptor[n];
        cds = (ContainerDescriptor[])cdCollection.toArray(cds);
        return orderCds(cds);
    }
    
    /** Combine an array of ContainerDescriptor arrays 'src' into a single array 'dst'.
     * @param src array of ContainerDescriptor arrays.
     * @return combined array.
     */
    public static ContainerDescriptor[] combineCdArrays(ContainerDescriptor[][] src) {
        int dstLen = 0;
        for (int i=0; src!=null && i<src.length; i++) {
            dstLen += src[i] != null ? src[i].length : 0;
        }
        ContainerDescriptor[] dst = new ContainerDescriptor[dstLen];
        
        int k = 0;
        for (int i=0; src!=null && i<src.length; i++) {
            if (src[i] != null) {
                int n = src[i].length;
                System.arraycopy(src[i], 0, dst, k, n);
                k += n;
            }
        }
        return dst;
    }
    
    /** Find siblings within the specified array of ContainerDescriptors.
     * @param type only match cds with the specified type. If null then match all ContainerDescriptors.
     * @param cds the array of ContainerDescriptors.
     * @return the array of siblings arrays.
     */
    public static ContainerDescriptor[][] findSiblingCds(String type, ContainerDescriptor[] cds) {
        MultiMap mm = new MultiMap();
        for (int i=0; cds != null && i<cds.length; i++) {
            ContainerDescriptor cd = cds[i];
            if (cd != null) {
                if (type == null || !ContainerTypes.isValidType(type) || type.equals(cd.getType())) {
                    String siblingIdStr = cd.getSiblingMatchingString();
                    mm.put(siblingIdStr, cd);
                }
            }
        }
        
        ContainerDescriptor[][] siblings = new ContainerDescriptor[mm.keySize()][];
        Collection keys = mm.keySet();
        Iterator iter = keys.iterator();
        int idx = 0;
        while (iter.hasNext()) {
            String k = (String)iter.next();
            Collection sibList = mm.get(k);
            ContainerDescriptor[] sibArray = new ContainerDescriptor[sibList.size()];
            sibArray = (ContainerDescriptor[])sibList.toArray(sibArray);
            siblings[idx++] = sibArray;
        }
        
        return siblings;
    }

    public static ContainerDescriptor[][] findSiblingCds(ContainerDescriptor[] cds) {
        return findSiblingCds(null, cds);
    }

    /** Find all the 'most parent' Cds within this list of managed and ancestor CDs and return the 
     *      siblings' arrays of each.
     */
    public static ContainerDescriptor[][] findOrphans(ContainerDescriptor[] managedCds, ContainerDescriptor[] ancestorCds) {
        //--- Build a list of orphaned managedCds first.
        ArrayList orphans = new ArrayList();
        ContainerDescriptor[] orphanCds = managedCds;
        if (ancestorCds != null) {
            for (int i=0; managedCds!=null && i<managedCds.length; i++) {
                ContainerDescriptor cd = managedCds[i];
                if (cd != null && cd.findParentIndex(ancestorCds) < 0) {
                    orphans.add(cd);
                }
            }

            for (int i=0; i<ancestorCds.length; i++) {
                ContainerDescriptor cd = ancestorCds[i];
                if (cd != null && cd.findParentIndex(ancestorCds) < 0) {
                    orphans.add(cd);
                }
            }
            orphanCds = ContainerDescriptor.toArray(orphans);
        }
        return CdUtils.findSiblingCds(orphanCds);
    }

    /** Cleanup any containers that no longer exist as part of the periodic update.
     * @param currentCds - the current list of ContainerDescriptors from a periodic update.
     * @param originalCds - the full list of ContainerDescriptors at the time of the update.
     * @param timestamp the timestamp to assign to the stopped ContainerDescriptors.
     * @param stop true if the cds should be adjusted to represent a stopped ContainerDescriptor.
     * @param ancestor true if the ids should match with unique ID.
     * @return modified array of ContainerDescriptors.
     */
    public static ContainerDescriptor[] addMissingCds(ContainerDescriptor[] currentCds, ContainerDescriptor[] originalCds, long timestamp, boolean stop, boolean ancestor) {
        //--- Take a periodic snapshot of all the originalCds and see which ids are being reported as
        //   part of the currentCds.
        //
        ArrayList al = new ArrayList();
        for (int i=0; originalCds != null && i<originalCds.length; i++) {
            ContainerDescriptor cd = originalCds[i];
            int j;
            if (ancestor) {
                String idStr = cd.getUniqueIdString();
                j = findCdIndexByUniqueIdString(idStr, currentCds);
            } else {
                j = findCdIndexById(cd.getID(), currentCds);
            }
            if (j < 0) {
                //--- If found here then this cd was not observed within the current snapshot of cds.
                //    so mark it as stopped!
                //------------------------------------------------------------------------------------
                cd = new ContainerDescriptor(cd, timestamp);
                if (stop) {
                    cd.setStopped(true);
                    cd.updateSize(new BasicResource(0.0));
                    cd.updateUtilization(new BasicResource(0.0));
                    cd.updateEntitlement(new BasicResource(0.0));
                    cd.updateEntitlement(new BasicResource(0.0));
                }
                al.add(cd);
            }
        }
        int sz = al.size();
        if (sz > 0) {
            ContainerDescriptor[] missingCds = new ContainerDescriptor[sz];
            al.toArray(missingCds);
            ContainerDescriptor[][] cdArrays = { currentCds, missingCds };
            return combineCdArrays(cdArrays);
        }
        return currentCds;
    }

    /** Update the native id of the original cds such that any found in the current cds through id matching are 
     *     updated.  Return count of number of ids within cds that are modified.
     */
    public static int updateNativeIds(ContainerDescriptor[] currentCds, ContainerDescriptor[] originalCds) {
        int count = 0;
        for (int i=0; currentCds != null && i<currentCds.length; i++) {
            ContainerDescriptor cd = currentCds[i];
            int j=findCdIndexById(cd.getID(), originalCds);
            if (j >= 0) {
                String currNid = cd.getNativeId();
                ContainerDescriptor origCd = originalCds[j];
                String origNid = origCd.getNativeId();
                if (currNid != null && (origNid == null || !origNid.equals(currNid))) {
                    //--- The same container ID now returned with a different native id.
                    //    Update the orig cds.
                    originalCds[j] = new ContainerDescriptor(origCd, currNid, origCd.getGranularity());
                    count++;
                }
            }
        }
        return count;
    }

    /** Find all the unique host names within this group of CDs for the given type, and return them in a set in the order found.
     */
    public static Set findHostSet(String match, ContainerDescriptor[] cds) {
        Set hosts = new LinkedHashSet();
        for (int i = 0; i < cds.length; i ++) {
            if (match == null || match.equals(cds[i].getType())) {
                hosts.add(cds[i].getHostName());
            }
        }
        return hosts;
    }

    /** Find all the unique host names within this group of CDs for the given type, and return them in an array in the order found.
     */
    public static String[] findHosts(String match, ContainerDescriptor[] cds) {
        Set hosts = findHostSet(match, cds);
        return (String[])hosts.toArray(new String[hosts.size()]);
    }

    /** Returns the sum of the sizes of the ContainerDescriptors within the array 
     * @param cds the array of ContainerDescriptors to get the size of.
     * @return sum of the sizes.
     */
    public static BasicResource computeCdArraySize(ContainerDescriptor[] cds) {
        BasicResource sizeSum = new BasicResource();
        for (int i=0; i<cds.length; i++) {
             sizeSum = sizeSum.sum(cds[i].getSize());
        }
        return sizeSum;
    }

    /** Returns the utilization of the complex or pset (avg utilization divide by total size).
     * @param cds the array of ContainerDescriptors to get utilization of.
     * @return utilization value as a fraction. i.e. 0.50 is 50%
     */
    public static BasicResource computeCdArrayUtilization(ContainerDescriptor[] cds) {
        ContainerDescriptor[][] cdArrays = { cds };
        return computeCdArraysUtilization(cdArrays);
    }

    /** Returns the utilization of the complex or pset (avg utilization divide by total size) for an array of ContainerDescriptor arrays.
     * @param cdArrays the array of ContainerDescriptor arrays to get utilization of.
     * @return utilization value as a fraction. i.e. 0.50 is 50%
     */
    public static BasicResource computeCdArraysUtilization(ContainerDescriptor[][] cdArrays) {
        int count = 0;
        BasicResource sizeSum = new BasicResource();
        BasicResource absUtilSum = new BasicResource();
        for (int i=0; i<cdArrays.length; i++) {
            for (int j=0; j<cdArrays[i].length; j++) {
                ContainerDescriptor cd = cdArrays[i][j];
                if (cd != null) {
                    BasicResource size = cd.getSize();
                    BasicResource absUtil = cd.getUtilization().multiply(size);
                    absUtilSum = absUtilSum.sum(absUtil);
                    sizeSum = sizeSum.sum(size);
                    count++;
                }
            }
        }
        if (count > 0) {
            return absUtilSum.divideBy(sizeSum);
        }
        return new BasicResource(0.0);
    }

    /** Update all ancestors with the aggregated utilization of their children.
     * @param managedCds the managed list of ContainerDescriptors.
     * @param ancestors the additional list of ancestor ContainerDescriptors that are not in the managed list.
     */
    public static void updateAncestorUtilization(ContainerDescriptor[] managedCds, ContainerDescriptor[] ancestors) {
        ContainerDescriptor[] cds = CdUtils.orderCds(ancestors);
        for (int i=0; i<cds.length; i++) {
            ContainerDescriptor cd = cds[i];
            ContainerDescriptor[] children = CdUtils.findChildren(cd, managedCds, ancestors);
            BasicResource utilSum = CdUtils.computeCdArrayUtilization(children);
            cd.updateUtilization(utilSum);
        }
    }

    /** Find proxy ContainerDescriptors that have no sibling with the same name within the managed and ancestor lists.
     * @param proxyCds proxy list of containers
     * @param managedCds the managed list of ContainerDescriptors.
     * @param ancestors the additional list of ancestor ContainerDescriptors that are not in the managed list.
     */
    public static ContainerDescriptor[] findUnmatchedCds(ContainerDescriptor[] proxyCds, ContainerDescriptor[] managedCds, ContainerDescriptor[] ancestors) {
        ArrayList proxiesToAdd = new ArrayList();
        for (int i=0; i<proxyCds.length; i++) {
            ContainerDescriptor cd = proxyCds[i];
            ContainerDescriptor[] sibs = CdUtils.findSiblings(cd, managedCds, ancestors);
            int j = findNextCdIndexByName(cd.getName(), 0, sibs);
            if (j < 0) {
                proxiesToAdd.add(cd);
            }
        }
        return ContainerDescriptor.toArray(proxiesToAdd);
    }

    /** Find proxy ContainerDescriptors that have no sibling with the same name within the managed and ancestor lists.
     * @param proxyMap map of proxy containers
     * @param managedCds the managed list of ContainerDescriptors.
     * @param ancestors the additional list of ancestor ContainerDescriptors that are not in the managed list.
     */
    public static ContainerDescriptor[] findUnmatchedCds(Map proxyMap, ContainerDescriptor[] managedCds, ContainerDescriptor[] ancestors) {
        return findUnmatchedCds(ContainerDescriptor.toArray(proxyMap.values()), managedCds, ancestors);
    }

    /** Finds the single root ContainerDescriptor in a list of managed and ancestor ContainerDescriptors.
     * @param managedCds ContainerDescriptors that are managed by the workload manager.
     * @param ancestorCds ContainerDescriptors that are ancestors of the managed ContainerDescriptors.
     * @param rootName name for container if not found.
     * @return found or newly created rootContainer.
     */
    public static ContainerDescriptor findRootCd(ContainerDescriptor[] managedCds, ContainerDescriptor[] ancestorCds, String rootName) {
        ContainerDescriptor[][] orphans = CdUtils.findOrphans(managedCds, ancestorCds);
        ContainerDescriptor cd = null;
        if (orphans.length == 1) {
            if (orphans[0].length >= 1) {
                cd = orphans[0][0];
                String type = "complex";
                if (orphans[0].length > 1 || !cd.getType().equals(type)) {
                    BasicResource zbr = new BasicResource(0.0);
                    cd = new ContainerDescriptor(zbr, zbr, zbr, -1L, -1L, rootName, "unknownHost", type, cd.getParentId(), "noParent", true);
                }
            }
        }
        return cd;
    }

    /** Class used to find all the unique parent ids for particular set of ContainerDescriptors.
     */
    static class GetParentsCdVisitor extends CdArrayVisitor {
        
        private Set ids = new LinkedHashSet();
        
        boolean visitCd(Object arg, ContainerDescriptor cd) {
            String pid = cd.getParentId();
            if (pid != null) {
                ids.add(pid);
            }
            return false;
        }
    }
    
    /** Returns a list of all the unique parent ids for particular set of ContainerDescriptors.
     */
    public static Set findParentIds(ContainerDescriptor[] cds) {
        GetParentsCdVisitor findParentsCdVisitor = new GetParentsCdVisitor();
        findParentsCdVisitor.visit(null, 0, cds);
        return findParentsCdVisitor.ids;
    }
}
