package com.hp.gwlm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Container types supported by GWLM.
 * This is a static class that organizes description of all subcontainer types there are.
 */
public class ContainerTypes
{
    public static final String PSET = "pset";
    public static final String OS = "os";
    public static final String VPAR = "vpar";
    public static final String COMPLEX = "complex";
    public static final String NPAR = "npar";
    public static final String FSS = "fss";
    public static final String HPVM = "hpvm";
    public static final String HPVMHOST = "hpvmhost";
    public static final String MRG = "mrg";

    /**
     * Minimum granularity of resource for each container type.
     * @param type Subcontainer type
     * @return Minimum granularity of the given subcontainer type
     * @throws IllegalArgumentException
     */
    public static BasicResource getGranularity(String type) throws IllegalArgumentException
    {
        if(granMap.containsKey(type))
            return (BasicResource) granMap.get(type);
        else
            throw new IllegalArgumentException("unknown compartment type "+type);
    }
    
    /**
     * Minimum granularity of any subcontainer type.
     * @return The minimum granularity given by the container type with the 
     * smallest granularity on every resource type.
     */
    public static BasicResource getMinimumGranularity()
    {	
	String[] types = listTypes();
	BasicResource granularity = new BasicResource(1.0);
	for(int i=0; i < types.length; i++){
	  String type = types[i];
	  granularity = granularity.min(getGranularity(type));	
	}
	return granularity;
    }

    /** Does the type have a CPU granularity less than 1.0? */
    public static boolean isSubCPU(String type)
    {
	return getGranularity(type).get("CPU")<1.0;    
    }

    /**
     * Return default native-id for given container type
     * @param type Container type
     * @throws IllegalArgumentException
     */
    public static String getDefaultNativeID(String type) throws IllegalArgumentException
    {
        if(nativeIdMap.containsKey(type))
        return (String) nativeIdMap.get(type);
        else
            throw new IllegalArgumentException("unknown compartment type "+type);
    }
     
    /**
     * Return an invalid native ID.
     */
    public static String getInvalidNativeId() 
    {
        return "-1";
    }
     

    /**
     * Is the argument a container type which can hold
     * whole OS instances.
     */
    public static boolean isWholeOS(final String type) {
        if (NPAR.equals(type)) {
            return true;
        }
        if (VPAR.equals(type)) {
            return true;
        }
        if (HPVMHOST.equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Is the argument a container type which represents a 
     * fraction of an OS instance.
     */
    public static boolean isSubOS(final String type) {
        if (PSET.equals(type)) {
            return true;
        }
        if (FSS.equals(type)) {
            return true;
        }
        if (MRG.equals(type)) {
            return true;
        }
        if (HPVM.equals(type)) {
            return true;
        }

        return false;
    }

    private static Map granMap = new HashMap();
    private static Map nativeIdMap;
    /**
     * An list of SubContainerTypes in order of hierarchical relationship
     * to other SubContainerTypes.
     */
    static private ArrayList hierarchyOrder;

    static
    { // set up granularity map
    	granMap.put(PSET, new BasicResource(1.0, 0.0));
    	granMap.put(OS, new BasicResource(1.0, 0.0));
    	granMap.put(VPAR, new BasicResource(1.0, 0.0));
    	granMap.put(COMPLEX, new BasicResource(1.0, 0.0));
    	granMap.put(NPAR, new BasicResource(1.0, 0.0));
    	granMap.put(FSS, new BasicResource(0.05, 0.0));
    	granMap.put(HPVM, new BasicResource(0.01, 0.0));
    	granMap.put(HPVMHOST, new BasicResource(1.0, 0.0));
    	// MRG granularity is 1MB == 2**20 bytes.
    	granMap.put(MRG, new BasicResource(1048576, 0.0));

        nativeIdMap = new HashMap();
        nativeIdMap.put(PSET, "0");
        nativeIdMap.put(OS, null);
        nativeIdMap.put(VPAR, null);
        nativeIdMap.put(COMPLEX, null);
        nativeIdMap.put(NPAR, null);
        nativeIdMap.put(FSS, "1");
        nativeIdMap.put(HPVM, "HPVM_NONVM");
        nativeIdMap.put(HPVMHOST, null);
        nativeIdMap.put(MRG, "0");

        // The static methods also use this list to know the valid types.
        hierarchyOrder = new ArrayList();
      
        hierarchyOrder.add(MRG);
        hierarchyOrder.add(FSS);
        hierarchyOrder.add(PSET);
        hierarchyOrder.add(HPVM);
        hierarchyOrder.add(VPAR);
        hierarchyOrder.add(OS);
        hierarchyOrder.add(HPVMHOST);
        hierarchyOrder.add(NPAR);
        hierarchyOrder.add(COMPLEX);
    }

    /**
     * List all known container types
     * @return a String[] with all known container types
     */
    public static String[] listTypes()
    {
    	int size=hierarchyOrder.size();
        return (String[]) hierarchyOrder.toArray(new String[size]);
    }

    /**
     * is the given container type in the list of types?
     */
    public static boolean isValidType(final String containerType) {
        return hierarchyOrder.contains(containerType);
    }

    /**
     * Compares the hierarchy of the 2 containerTypes
     * @param type1 First container type
     * @param type2 Second container type
     * @return zero if both are equal, positive number if type1 is higher in hierarchy,
     * negative number if type2 is higher in hierarchy
     */
    public static int compareHierarchyOrder(String type1, String type2)
    {
	return hierarchyOrder.indexOf(type1)-hierarchyOrder.indexOf(type2);
    }

    /**
     * Gets the hierarchy position (integer) or the -1 if not found.
     */
    public static int getHierarchyOrder(String type) {
        return hierarchyOrder.indexOf(type);
    }

    /** 
     * Create a unique name String for a container.
     * @pre ctrType != null
     */
    public static String makeUniqueIdString(final String ctrType,
                                            String host,
                                            final String nativeId,
                                            String nameDelim)
            throws IllegalArgumentException
    {
        String dfltNid = getDefaultNativeID(ctrType);

        /* If no nameDelim provided, use "" */
        if (null == nameDelim) {
            nameDelim = "";
        }

        // Only types with a default nativeId are prefixed with the host
        if (null != host
                && null != dfltNid) {
            host = host.toLowerCase() +
                    nameDelim;
        } else {
            host = "";
        }

        final String type = ctrType;

        String id;
        if (null != nativeId) {
            id = nameDelim + nativeId;
        } else {
            id = "";
        }

        return host + type + id;
    }
    

    /**
     * Does this container type need an AppMgr for keeping track of 
     * applications on the node?
     * @param type
     * @return true if fss, pset or mrg
     */
    public static boolean needsAppMgr(final String type) {
        return (null ==
                type) ?
                false :
                (type.equals(FSS) ||
                        type.equals(PSET) ||
                        type.equals(MRG));
    }

    /**
     * Does this container type use a free-pool mechanism by default?
     * @param type
     * @return true if fss, pset, mrg or hpvm
     */
    public static boolean defaultIsFreePool(final String type) {
        return (null == type) ?
               false :
               (
                       type.equals(FSS) ||
                       type.equals(PSET) ||
                       type.equals(MRG) ||
                       type.equals(HPVM)
               );

    }

    

}
