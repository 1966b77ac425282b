/*
 * Client-side proxy that forwards every call on the history, config and statistics interfaces to a
 * remote object through the RemoteRef it holds. Class initialization looks up each interface
 * method once by reflection and keeps it in a static Method field, loading parameter classes on
 * demand through $class$. Each public method packs its arguments into an Object array, boxing long
 * values, and calls ref.invoke with that Method and a fixed long hash. The reply is cast, and
 * unboxed for long results, to the declared return type. Runtime, remote and storage exceptions
 * pass through unchanged, and any other checked exception arrives wrapped in UnexpectedException.
 */
package com.hp.gwlm.storage;

/**
 * Final proxy type that callers may hold as HistoryManager, ConfigManager or StatisticsManager;
 * the inherited RemoteStub supplies the ref field that every method below sends its calls through.
 */
public final class DataManager_Stub extends java.rmi.server.RemoteStub implements com.hp.gwlm.storage.HistoryManager, com.hp.gwlm.storage.ConfigManager, com.hp.gwlm.storage.StatisticsManager, java.rmi.Remote {
    /**
     * Fixes the serialized form of the stub, so a stub written on one side can be read on the
     * other as long as both use this value.
     */
    private static final long serialVersionUID = 2L;    
    /**
     * One cached Method per remote operation, filled once by the static initializer and passed to
     * ref.invoke on each call; the numeric suffix only keeps the field names distinct.
     */
    private static java.lang.reflect.Method $method_createUniqueCDID_0;
    private static java.lang.reflect.Method $method_createUniquePDID_1;
    private static java.lang.reflect.Method $method_createUniqueRDDID_2;
    private static java.lang.reflect.Method $method_createUniqueWkldID_3;
    private static java.lang.reflect.Method $method_getAllDeployedWkldNames_4;
    private static java.lang.reflect.Method $method_getCacheStatistics_5;
    private static java.lang.reflect.Method $method_getConfigDates_6;
    private static java.lang.reflect.Method $method_getConfigHistory_7;
    private static java.lang.reflect.Method $method_getConfiguration_8;
    private static java.lang.reflect.Method $method_getCurrentConfiguration_9;
    private static java.lang.reflect.Method $method_getLastSampleEnd_10;
    private static java.lang.reflect.Method $method_getLastUpdateTime_11;
    private static java.lang.reflect.Method $method_getPolicyIDs_12;
    /**
     * Two fields for the two getWorkloadHistory overloads: the one ending in 13 takes (long, long,
     * DateRange) and the one ending in 14 takes (long, DateRange), so each call must pass its own
     * field.
     */
    private static java.lang.reflect.Method $method_getWorkloadHistory_13;
    private static java.lang.reflect.Method $method_getWorkloadHistory_14;
    private static java.lang.reflect.Method $method_getWorkloadIDs_15;
    private static java.lang.reflect.Method $method_getWorkloadIDs_16;
    private static java.lang.reflect.Method $method_prefetchConfigHistory_17;
    /**
     * The three remove fields match remove(PolicyDescriptor), remove(ResourceDomainDescriptor) and
     * remove(Workload), in that order.
     */
    private static java.lang.reflect.Method $method_remove_18;
    private static java.lang.reflect.Method $method_remove_19;
    private static java.lang.reflect.Method $method_remove_20;
    private static java.lang.reflect.Method $method_storeConfiguration_21;
    /**
     * The two storeHistory fields separate the single SampleTransport form from the
     * SampleTransport[] form.
     */
    private static java.lang.reflect.Method $method_storeHistory_22;
    private static java.lang.reflect.Method $method_storeHistory_23;
    private static java.lang.reflect.Method $method_truncateConfigs_24;
    private static java.lang.reflect.Method $method_truncateHistory_25;
    // lazily resolved classes used for the method lookups
    static java.lang.Class $class$com$hp$gwlm$storage$ConfigManager;
    /**
     * Class fields start null and are filled the first time a lookup needs them, so each class
     * name goes through Class.forName at most once during initialization.
     */
    static java.lang.Class $class$com$hp$gwlm$storage$HistoryManager;
    static java.lang.Class $class$java$lang$String;
    static java.lang.Class $class$com$hp$gwlm$common$DateRange;
    static java.lang.Class $class$com$hp$gwlm$storage$StatisticsManager;
    static java.lang.Class $class$java$util$Date;
    static java.lang.Class $class$com$hp$gwlm$common$PolicyDescriptor;
    static java.lang.Class $class$com$hp$gwlm$common$ResourceDomainDescriptor;
    static java.lang.Class $class$com$hp$gwlm$common$Workload;
    static java.lang.Class $class$com$hp$gwlm$storage$utils$ConfigTransport;
    static java.lang.Class $class$com$hp$gwlm$storage$utils$SampleTransport;
    /**
     * Holds the array class SampleTransport[], needed as a parameter type for the array overload
     * of storeHistory.
     */
    static java.lang.Class $class$$Lcom$hp$gwlm$storage$utils$SampleTransport;
    
    static {
	// Every lookup sits in one try, so a single missing method stops class initialization and no
	// stub of this type can be created.
	try {
	    // The ternary returns the cached ConfigManager class if already loaded, otherwise loads
	    // and stores it; the empty Class array makes getMethod match only the no-argument
	    // createUniqueCDID.
	    $method_createUniqueCDID_0 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("createUniqueCDID", new java.lang.Class[] {});
	    $method_createUniquePDID_1 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("createUniquePDID", new java.lang.Class[] {});
	    $method_createUniqueRDDID_2 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("createUniqueRDDID", new java.lang.Class[] {});
	    $method_createUniqueWkldID_3 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("createUniqueWkldID", new java.lang.Class[] {});
	    // Parameter types must be listed in declaration order, String then DateRange; getMethod
	    // matches the exact list, so swapping them would throw NoSuchMethodException.
	    $method_getAllDeployedWkldNames_4 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getAllDeployedWkldNames", new java.lang.Class[] {($class$java$lang$String != null) ? $class$java$lang$String : ($class$java$lang$String = $class$("java.lang.String")), ($class$com$hp$gwlm$common$DateRange != null) ? $class$com$hp$gwlm$common$DateRange : ($class$com$hp$gwlm$common$DateRange = $class$("com.hp.gwlm.common.DateRange"))});
	    $method_getCacheStatistics_5 = (($class$com$hp$gwlm$storage$StatisticsManager != null) ? $class$com$hp$gwlm$storage$StatisticsManager : ($class$com$hp$gwlm$storage$StatisticsManager = $class$("com.hp.gwlm.storage.StatisticsManager"))).getMethod("getCacheStatistics", new java.lang.Class[] {});
	    // Looked up on HistoryManager rather than ConfigManager, because getMethod only finds
	    // methods that the named interface declares or inherits.
	    $method_getConfigDates_6 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getConfigDates", new java.lang.Class[] {});
	    // Long.TYPE is the class of primitive long; passing Long.class instead would not match a
	    // method declared with a long parameter.
	    $method_getConfigHistory_7 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getConfigHistory", new java.lang.Class[] {Long.TYPE});
	    $method_getConfiguration_8 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getConfiguration", new java.lang.Class[] {($class$java$util$Date != null) ? $class$java$util$Date : ($class$java$util$Date = $class$("java.util.Date"))});
	    $method_getCurrentConfiguration_9 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("getCurrentConfiguration", new java.lang.Class[] {});
	    // Four parameters, two primitive longs then two Dates, matching getLastSampleEnd(long,
	    // long, Date, Date) exactly.
	    $method_getLastSampleEnd_10 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getLastSampleEnd", new java.lang.Class[] {Long.TYPE, Long.TYPE, ($class$java$util$Date != null) ? $class$java$util$Date : ($class$java$util$Date = $class$("java.util.Date")), ($class$java$util$Date != null) ? $class$java$util$Date : ($class$java$util$Date = $class$("java.util.Date"))});
	    $method_getLastUpdateTime_11 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("getLastUpdateTime", new java.lang.Class[] {});
	    $method_getPolicyIDs_12 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getPolicyIDs", new java.lang.Class[] {($class$java$lang$String != null) ? $class$java$lang$String : ($class$java$lang$String = $class$("java.lang.String")), ($class$com$hp$gwlm$common$DateRange != null) ? $class$com$hp$gwlm$common$DateRange : ($class$com$hp$gwlm$common$DateRange = $class$("com.hp.gwlm.common.DateRange"))});
	    $method_getWorkloadHistory_13 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getWorkloadHistory", new java.lang.Class[] {Long.TYPE, Long.TYPE, ($class$com$hp$gwlm$common$DateRange != null) ? $class$com$hp$gwlm$common$DateRange : ($class$com$hp$gwlm$common$DateRange = $class$("com.hp.gwlm.common.DateRange"))});
	    // Same name as the line before but a shorter parameter list, so getMethod picks the (long,
	    // DateRange) overload.
	    $method_getWorkloadHistory_14 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getWorkloadHistory", new java.lang.Class[] {Long.TYPE, ($class$com$hp$gwlm$common$DateRange != null) ? $class$com$hp$gwlm$common$DateRange : ($class$com$hp$gwlm$common$DateRange = $class$("com.hp.gwlm.common.DateRange"))});
	    // The no-argument getWorkloadIDs; the next line gets the (String, DateRange) overload
	    // under a separate field.
	    $method_getWorkloadIDs_15 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getWorkloadIDs", new java.lang.Class[] {});
	    $method_getWorkloadIDs_16 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("getWorkloadIDs", new java.lang.Class[] {($class$java$lang$String != null) ? $class$java$lang$String : ($class$java$lang$String = $class$("java.lang.String")), ($class$com$hp$gwlm$common$DateRange != null) ? $class$com$hp$gwlm$common$DateRange : ($class$com$hp$gwlm$common$DateRange = $class$("com.hp.gwlm.common.DateRange"))});
	    $method_prefetchConfigHistory_17 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("prefetchConfigHistory", new java.lang.Class[] {});
	    // Each remove overload is told apart only by its single parameter type here and on the
	    // next two lines.
	    $method_remove_18 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("remove", new java.lang.Class[] {($class$com$hp$gwlm$common$PolicyDescriptor != null) ? $class$com$hp$gwlm$common$PolicyDescriptor : ($class$com$hp$gwlm$common$PolicyDescriptor = $class$("com.hp.gwlm.common.PolicyDescriptor"))});
	    $method_remove_19 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("remove", new java.lang.Class[] {($class$com$hp$gwlm$common$ResourceDomainDescriptor != null) ? $class$com$hp$gwlm$common$ResourceDomainDescriptor : ($class$com$hp$gwlm$common$ResourceDomainDescriptor = $class$("com.hp.gwlm.common.ResourceDomainDescriptor"))});
	    $method_remove_20 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("remove", new java.lang.Class[] {($class$com$hp$gwlm$common$Workload != null) ? $class$com$hp$gwlm$common$Workload : ($class$com$hp$gwlm$common$Workload = $class$("com.hp.gwlm.common.Workload"))});
	    $method_storeConfiguration_21 = (($class$com$hp$gwlm$storage$ConfigManager != null) ? $class$com$hp$gwlm$storage$ConfigManager : ($class$com$hp$gwlm$storage$ConfigManager = $class$("com.hp.gwlm.storage.ConfigManager"))).getMethod("storeConfiguration", new java.lang.Class[] {($class$com$hp$gwlm$storage$utils$ConfigTransport != null) ? $class$com$hp$gwlm$storage$utils$ConfigTransport : ($class$com$hp$gwlm$storage$utils$ConfigTransport = $class$("com.hp.gwlm.storage.utils.ConfigTransport"))});
	    $method_storeHistory_22 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("storeHistory", new java.lang.Class[] {($class$com$hp$gwlm$storage$utils$SampleTransport != null) ? $class$com$hp$gwlm$storage$utils$SampleTransport : ($class$com$hp$gwlm$storage$utils$SampleTransport = $class$("com.hp.gwlm.storage.utils.SampleTransport"))});
	    // Class.forName needs the JVM name of an array class, "[L" plus the element class name
	    // plus ";", to load SampleTransport[].
	    $method_storeHistory_23 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("storeHistory", new java.lang.Class[] {($class$$Lcom$hp$gwlm$storage$utils$SampleTransport != null) ? $class$$Lcom$hp$gwlm$storage$utils$SampleTransport : ($class$$Lcom$hp$gwlm$storage$utils$SampleTransport = $class$("[Lcom.hp.gwlm.storage.utils.SampleTransport;"))});
	    $method_truncateConfigs_24 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("truncateConfigs", new java.lang.Class[] {($class$java$util$Date != null) ? $class$java$util$Date : ($class$java$util$Date = $class$("java.util.Date"))});
	    $method_truncateHistory_25 = (($class$com$hp$gwlm$storage$HistoryManager != null) ? $class$com$hp$gwlm$storage$HistoryManager : ($class$com$hp$gwlm$storage$HistoryManager = $class$("com.hp.gwlm.storage.HistoryManager"))).getMethod("truncateHistory", new java.lang.Class[] {($class$java$util$Date != null) ? $class$java$util$Date : ($class$java$util$Date = $class$("java.util.Date"))});
	} catch (java.lang.NoSuchMethodException e) {
	    // A static initializer cannot throw a checked exception, so the lookup failure becomes an
	    // Error; the class then fails to initialize and later attempts to use it also fail.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    /**
     * Loads a class by name for the lookups above, turning the checked ClassNotFoundException into
     * an Error so it can be used inside the static initializer.
     */
    static java.lang.Class $class$(java.lang.String className) {
	try {
	    return java.lang.Class.forName(className);
	} catch (java.lang.ClassNotFoundException e) {
	    // Keeps only the message of the original exception; the NoClassDefFoundError carries no
	    // cause.
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }
    
    // constructors
    public DataManager_Stub(java.rmi.server.RemoteRef ref) {
	// Stores the reference in the inherited ref field, which every remote method below passes to
	// invoke; the stub keeps no other per-instance state.
	super(ref);
    }

    // methods from remote interfaces
    
    // implementation of createUniqueCDID()
    public long createUniqueCDID()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // A no-argument operation passes null instead of an empty array; the long constant is the
	    // method hash sent with the call so the remote side can select the matching method.
	    Object result = ref.invoke(this, $method_createUniqueCDID_0, null, -4389653384217548070L);
	    // invoke returns the primitive result boxed as a Long, so it is cast and unboxed here.
	    return ((Long) result).longValue();
	} catch (java.lang.RuntimeException e) {
	    // RuntimeException is caught first so it is rethrown as-is; otherwise the final catch of
	    // Exception would wrap it. A ClassCastException from a result of the wrong type also
	    // leaves through here.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    // Transport or connection failures reach the caller unchanged, as the interface declares
	    // RemoteException.
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    // StorageException is declared by the interface, so a server-side storage failure is
	    // passed straight through.
	    throw e;
	} catch (java.lang.Exception e) {
	    // Only checked exceptions outside the declared set reach this point; they are wrapped so
	    // the method keeps its declared throws list.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of createUniquePDID()
    public long createUniquePDID()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Same pattern as createUniqueCDID, with its own Method field and hash; the result again
	    // comes back as a boxed Long.
	    Object result = ref.invoke(this, $method_createUniquePDID_1, null, -2532596273980871844L);
	    return ((Long) result).longValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of createUniqueRDDID()
    public long createUniqueRDDID()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // No arguments are sent; the hash here must differ from the other ID creators because it
	    // identifies createUniqueRDDID on the remote side.
	    Object result = ref.invoke(this, $method_createUniqueRDDID_2, null, -3236092357914104215L);
	    return ((Long) result).longValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of createUniqueWkldID()
    public long createUniqueWkldID()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Returns the remote long through the same box-then-unbox path as the other create
	    // methods.
	    Object result = ref.invoke(this, $method_createUniqueWkldID_3, null, -3867094653170582863L);
	    return ((Long) result).longValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getAllDeployedWkldNames(String, DateRange)
    public java.util.List getAllDeployedWkldNames(java.lang.String $param_String_1, com.hp.gwlm.common.DateRange $param_DateRange_2)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Arguments go into the array in declaration order, String first then DateRange; a null
	    // argument is sent as a null element.
	    Object result = ref.invoke(this, $method_getAllDeployedWkldNames_4, new java.lang.Object[] {$param_String_1, $param_DateRange_2}, -8979877224366025922L);
	    // The raw List is returned as received from the remote side, with no check of its element
	    // type.
	    return ((java.util.List) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getCacheStatistics()
    public com.hp.gwlm.storage.utils.StatisticsSnapshot[] getCacheStatistics()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The remote side returns the array as an Object; the cast restores its declared type
	    // StatisticsSnapshot[].
	    Object result = ref.invoke(this, $method_getCacheStatistics_5, null, 4544755831103030445L);
	    return ((com.hp.gwlm.storage.utils.StatisticsSnapshot[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getConfigDates()
    public long[] getConfigDates()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // A primitive long[] is an object, so it comes back without boxing and only needs the
	    // cast.
	    Object result = ref.invoke(this, $method_getConfigDates_6, null, 3636931189260694007L);
	    return ((long[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getConfigHistory(long)
    public com.hp.gwlm.storage.utils.ConfigTransport[] getConfigHistory(long $param_long_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The primitive argument is wrapped in a Long because the argument array holds objects;
	    // the Method's Long.TYPE parameter lets the remote side unwrap it again.
	    Object result = ref.invoke(this, $method_getConfigHistory_7, new java.lang.Object[] {new java.lang.Long($param_long_1)}, 6052240315142868122L);
	    return ((com.hp.gwlm.storage.utils.ConfigTransport[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getConfiguration(Date)
    public com.hp.gwlm.storage.utils.ConfigTransport getConfiguration(java.util.Date $param_Date_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The Date is placed in the array as given and passed by value over the wire, not as a
	    // shared reference.
	    Object result = ref.invoke(this, $method_getConfiguration_8, new java.lang.Object[] {$param_Date_1}, -805373916807282911L);
	    return ((com.hp.gwlm.storage.utils.ConfigTransport) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getCurrentConfiguration()
    public com.hp.gwlm.storage.utils.ConfigTransport getCurrentConfiguration()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // No argument is needed; the current configuration comes back as one ConfigTransport.
	    Object result = ref.invoke(this, $method_getCurrentConfiguration_9, null, 1224596088345906631L);
	    return ((com.hp.gwlm.storage.utils.ConfigTransport) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLastSampleEnd(long, long, Date, Date)
    public java.util.Date getLastSampleEnd(long $param_long_1, long $param_long_2, java.util.Date $param_Date_3, java.util.Date $param_Date_4)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Both longs are boxed and the two Dates are added after them, keeping the (long, long,
	    // Date, Date) order that the Method field expects.
	    Object result = ref.invoke(this, $method_getLastSampleEnd_10, new java.lang.Object[] {new java.lang.Long($param_long_1), new java.lang.Long($param_long_2), $param_Date_3, $param_Date_4}, 1987471460253123330L);
	    return ((java.util.Date) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLastUpdateTime()
    public java.util.Date getLastUpdateTime()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Returns the Date reply from the remote side; a null reply stays null after the cast.
	    Object result = ref.invoke(this, $method_getLastUpdateTime_11, null, -5770395012863149960L);
	    return ((java.util.Date) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getPolicyIDs(String, DateRange)
    public long[] getPolicyIDs(java.lang.String $param_String_1, com.hp.gwlm.common.DateRange $param_DateRange_2)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Sends the String and DateRange in order and expects a long[] back, like getWorkloadIDs
	    // with the same parameter types.
	    Object result = ref.invoke(this, $method_getPolicyIDs_12, new java.lang.Object[] {$param_String_1, $param_DateRange_2}, -4232820706907081536L);
	    return ((long[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getWorkloadHistory(long, long, DateRange)
    public com.hp.gwlm.storage.utils.SampleTransport[] getWorkloadHistory(long $param_long_1, long $param_long_2, com.hp.gwlm.common.DateRange $param_DateRange_3)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Uses the three-parameter Method field; both longs are boxed before the DateRange is
	    // added.
	    Object result = ref.invoke(this, $method_getWorkloadHistory_13, new java.lang.Object[] {new java.lang.Long($param_long_1), new java.lang.Long($param_long_2), $param_DateRange_3}, -7302823964523071961L);
	    return ((com.hp.gwlm.storage.utils.SampleTransport[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getWorkloadHistory(long, DateRange)
    public com.hp.gwlm.storage.utils.SampleTransport[] getWorkloadHistory(long $param_long_1, com.hp.gwlm.common.DateRange $param_DateRange_2)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Uses the two-parameter Method field and its own hash, so this overload reaches the
	    // (long, DateRange) form on the remote side.
	    Object result = ref.invoke(this, $method_getWorkloadHistory_14, new java.lang.Object[] {new java.lang.Long($param_long_1), $param_DateRange_2}, -3086735728473095379L);
	    return ((com.hp.gwlm.storage.utils.SampleTransport[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getWorkloadIDs()
    public long[] getWorkloadIDs()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The no-argument overload; a null argument array and its own hash keep it apart from the
	    // two-parameter getWorkloadIDs.
	    Object result = ref.invoke(this, $method_getWorkloadIDs_15, null, -2431463031376161720L);
	    return ((long[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getWorkloadIDs(String, DateRange)
    public long[] getWorkloadIDs(java.lang.String $param_String_1, com.hp.gwlm.common.DateRange $param_DateRange_2)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Sends String then DateRange with the hash of the two-parameter overload.
	    Object result = ref.invoke(this, $method_getWorkloadIDs_16, new java.lang.Object[] {$param_String_1, $param_DateRange_2}, -3054966863288337959L);
	    return ((long[]) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of prefetchConfigHistory()
    public void prefetchConfigHistory()
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The operation returns void, so the invoke result is not used; only exceptions report an
	    // outcome to the caller.
	    Object result = ref.invoke(this, $method_prefetchConfigHistory_17, null, -3230396078258985896L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of remove(PolicyDescriptor)
    public void remove(com.hp.gwlm.common.PolicyDescriptor $param_PolicyDescriptor_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Sends the PolicyDescriptor through the Method field for remove(PolicyDescriptor);
	    // nothing is returned.
	    Object result = ref.invoke(this, $method_remove_18, new java.lang.Object[] {$param_PolicyDescriptor_1}, -2038368315876914302L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of remove(ResourceDomainDescriptor)
    public void remove(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The ResourceDomainDescriptor overload; its Method and hash, not the argument's runtime
	    // type, decide which remote remove runs.
	    Object result = ref.invoke(this, $method_remove_19, new java.lang.Object[] {$param_ResourceDomainDescriptor_1}, -168175206732010285L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of remove(Workload)
    public void remove(com.hp.gwlm.common.Workload $param_Workload_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The Workload overload of remove, with its own Method field and hash.
	    Object result = ref.invoke(this, $method_remove_20, new java.lang.Object[] {$param_Workload_1}, -1531331720140843964L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of storeConfiguration(ConfigTransport)
    public java.util.Date storeConfiguration(com.hp.gwlm.storage.utils.ConfigTransport $param_ConfigTransport_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Sends the ConfigTransport and returns the Date the remote side replies with.
	    Object result = ref.invoke(this, $method_storeConfiguration_21, new java.lang.Object[] {$param_ConfigTransport_1}, -1479466056592402078L);
	    return ((java.util.Date) result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of storeHistory(SampleTransport)
    public void storeHistory(com.hp.gwlm.storage.utils.SampleTransport $param_SampleTransport_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Stores one sample; the result of invoke is ignored because the method is void.
	    Object result = ref.invoke(this, $method_storeHistory_22, new java.lang.Object[] {$param_SampleTransport_1}, -5171005146153731083L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of storeHistory(SampleTransport[])
    public void storeHistory(com.hp.gwlm.storage.utils.SampleTransport[] $param_arrayOf_SampleTransport_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // The whole SampleTransport array travels as a single argument element, matching the array
	    // parameter type looked up in the static initializer.
	    Object result = ref.invoke(this, $method_storeHistory_23, new java.lang.Object[] {$param_arrayOf_SampleTransport_1}, 7464049717891630446L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of truncateConfigs(Date)
    public void truncateConfigs(java.util.Date $param_Date_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Passes the Date cut-off to the remote truncateConfigs; no result comes back.
	    Object result = ref.invoke(this, $method_truncateConfigs_24, new java.lang.Object[] {$param_Date_1}, -6642028457954048125L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of truncateHistory(Date)
    public void truncateHistory(java.util.Date $param_Date_1)
	throws com.hp.gwlm.storage.StorageException, java.rmi.RemoteException
    {
	try {
	    // Same call shape as truncateConfigs, but through the truncateHistory Method field and
	    // hash.
	    Object result = ref.invoke(this, $method_truncateHistory_25, new java.lang.Object[] {$param_Date_1}, -7383912440816537982L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.storage.StorageException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
