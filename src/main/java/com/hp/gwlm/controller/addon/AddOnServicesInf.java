package com.hp.gwlm.controller.addon;

/**
 * Controller addon service definition.
 * <p>
 * This interface defines the core services that are provided by GWLM
 * to a controller addon. The methods in this interface are provided to
 * allow the controller to write messages to a special GWLM debug
 * log and to get property values from
 * <code>TBSM_HOME/conf/gwlm.properties</code>.
 */
public interface AddOnServicesInf
{
    /**
     * The major version number for the
     * <code>AddOnServicesInf</code> API as a static constant.
     */
    static final int MAJOR_VERSION = 1;

    /**
     * The major version number for the
     * <code>AddOnServicesInf</code> API.
     */
    int getMajorVersion();

    /**
     * The minor version number for the
     * <code>AddOnServicesInf</code> API.
     */
    int getMinorVersion();

    /**
     * The version string for the
     * <code>AddOnServicesInf</code> API.
     */
    String getVersionStr();

   /**
    * Get a double precision floating point property value.
    * <p>
    * This method gets a property from the <code>gwlm.properties</code>
    * file. If the property is not found in the file, then the default
    * value for the property is used. This method also checks that the
    * property value is not smaller than the <b>min</b> parameter or
    * larger than the <b>max</b> parameter. The <b>dflt</b> parameter
    * must be between the <b>min</b> and <b>max</b> parameter values to
    * ensure that the default value is not off limits.
    * <p>
    * @param pname - The property name key (i.e., the string before
    *          the <b>'='</b> character in the property file).
    * @param dflt - Default value to use if the property does not
    *          exist.
    * @param min - Minimum value allowed for the property.
    * @param max - Maximum value allowed for the property.
    *          <p>
    * @return double - The property value.
    */
    double getPropertyValue(final String pname,
                            final double dflt,
                            final double min,
                            final double max);

   /**
    * Get a long integer property value.
    * <p>
    * This method gets a property from the <code>gwlm.properties</code>
    * file. If the property is not found in the file, then the default
    * value for the property is used. This method also checks that the
    * property value is not smaller than the <b>min</b> parameter or
    * larger than the <b>max</b> parameter. The <b>dflt</b> parameter
    * must be between the <b>min</b> and <b>max</b> parameter values to
    * ensure that the default value is not off limits.
    * <p>
    * @param pname - The property name key (i.e., the string before
    *          the <b>'='</b> character in the property file).
    * @param dflt - Default value to use if the property does not
    *          exist.
    * @param min - Minimum value allowed for the property.
    * @param max - Maximum value allowed for the property.
    *          <p>
    * @return long - The property value.
    */
    long getPropertyValue(final String pname,
                          final long dflt,
                          final long min,
                          final long max);

    /**
     * Write a message line to the controller addon log file.
     * <p>
     * @param msg - The message to be written to our log file.
     */
    void logMsg(String msg);

}
