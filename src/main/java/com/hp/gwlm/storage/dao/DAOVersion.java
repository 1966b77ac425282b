package com.hp.gwlm.storage.dao;

public interface DAOVersion extends DAOAbstractBase {

    public static final String SCHEMA_VERSION_1_0 = "1.0";
    public static final String SCHEMA_VERSION_2_0 = "2.0";
    public static final String SCHEMA_VERSION_3_0 = "3.0";
    public static final String SCHEMA_CURRENT = SCHEMA_VERSION_3_0;

    /**
     * Returns the version of the data store. Called after upgrade to check the
     * version
     * 
     * @param none
     * @throws DAOException in the event of error
     * @return the version
     */
    public String getCurrentVersion() throws DAOException;

    /**
     * After upgrade, the version of the data store is set with this call.
     * 
     * @param the version to set
     * @exception DAOException in the event of error
     * @return none
     */
    public void setCurrentVersion(String version) throws DAOException;
}
