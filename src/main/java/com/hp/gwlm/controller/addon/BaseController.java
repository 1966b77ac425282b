package com.hp.gwlm.controller.addon;

/**
 * A base class for other controller implementations to build upon.
 * <p>
 * This base class is provided to make it easy to write a new
 * controller module. The new module is responsible for implementing
 * the <code>getNextActuatorValue()</code> method and needs to extend
 * the <code>BaseController</code> class. The constructor signature
 * needs to be the same as the <code>BaseController</code> class.
 * <p>
 * Please refer to the <code>LRController</code> controller addon for
 * a sample implementation.
 * <p>
 * @see LRController
 */
public abstract class BaseController
    implements BlackController
{
    /**
     * The controller gain.
     */
    protected double gain;

    /**
     * The reference value the metric is compared against.
     */
    protected double referenceValue;

    /**
     * Our controller services interface version string.
     */
    protected String servicesVersionStr;

    /**
     * <code>BaseController</code> is an abstract class that is meant
     * to be used to construct a controller extension module.
     * <p>
     * This constructor creates a controller without parameters,
     * services or logger.
     */
    protected BaseController()
    {
    }

    /**
     * Get a parameter if it exists and is an instance of the given
     * class.
     *
     * @param idx - The parameter index.
     * @param cls - The fully qualified name of the expected class.
     *
     * @return Object - The parameter, or null.
     */
    protected Object getParameter(int idx, String cls)
    {
        if(myParameters == null || myParameters.length <= idx)
            return null;
        try{
            Class checkClass = Class.forName(cls);
            if(!checkClass.isInstance(myParameters[idx]))
                return null;
        } catch(ClassNotFoundException fnf)
        {
            return null;
        }

        return myParameters[idx];
    }

    /**
     * Get our logger.
     *
     * @return DebugLogger - Our debug logger for the controller.
     */
    DebugLogger getLogger()
    {
        return myLogger;
    }

    /**
     * Construct the controller from the parameters handed in: the
     * services version string at index 0 and the services interface
     * at index 1.
     */
    BaseController(Object [] parameters)
    {
        myParameters = parameters;
        servicesVersionStr =
            (String) getParameter(0, "java.lang.String");
        myServices = (AddOnServicesInf) getParameter(1,
            "com.hp.gwlm.controller.addon.AddOnServicesInf");

        // Instantiate a debug log message logger.
        myLogger = new DebugLogger(myServices);
    }

    public abstract double getNextActuatorValue(double currentMetricValue,
                                                double currentActuatorValue);

    /**
     * Set the controller gain.
     * <p>
     * @param newGain - The controller gain.
     */
    public void setControllerGain(double newGain)
    {
        gain = newGain;
    }

    /**
     * Set the reference value.
     * <p>
     * @param newReferenceValue - The reference value.
     */
    public void setReferenceValue(double newReferenceValue)
    {
        referenceValue = newReferenceValue;
    }

    public void reset()
    {
    }

    /**
     * Make a property name suitable for the
     * <code>AddOnServicesInf.getPropertyValue()</code> method.
     * <p>
     * This internal method is used to insure that property names are
     * presented to the <code>AddOnServicesInf.getPropertyValue()</code>
     * method in the proper format.
     *
     * @param name - The property name.
     *
     * @return String - The property name prefixed with the class name.
     */
    String makePropName(final String name)
    {
        // We use the class name to scope our property name.
        String cls = getClass().getName();

        // Extract the class name without the package name.
        int idx = cls.lastIndexOf(".");
        if (idx != -1)
            cls = cls.substring(idx + 1);

        // Properties must have the form <class-name>.<property-name>.
        return new StringBuffer().append(cls).append(".").
            append(name).toString();
    }

    /**
     * Get a double precision floating point property value.
     * <p>
     * This method is a wrapper for the
     * <code>AddOnServicesInf.getPropertyValue()</code> method. It
     * simplifies the API that the controller needs to use to access
     * property values from <code>gwlm.properties</code>. This method
     * has the same signature as the
     * <code>AddOnServicesInf.getPropertyValue()</code> method except
     * that the <b>pname</b> parameter is scoped by the class name.
     * <p>
     * @param pname - The property name without the class name.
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
                            final double max)
    {
        // Default no services case, just fall out with default value.
        double d = dflt;

        if (myServices != null)
        {
            // Get the property value.
            d = myServices.getPropertyValue(makePropName(pname), dflt, min, max);
        }
        return d;
    }

    /**
     * Get a long integer property value.
     * <p>
     * This method is a wrapper for the
     * <code>AddOnServicesInf.getPropertyValue()</code> method. This
     * method has the same signature as the
     * <code>AddOnServicesInf.getPropertyValue()</code> method except
     * that the <b>pname</b> parameter is scoped by the class name.
     * <p>
     * @param pname - The property name without the class name.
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
                          final long max)
    {
        // Default no services case, just fall out with default value.
        long l = dflt;

        if (myServices != null)
        {
            // Get the property value.
            l = myServices.getPropertyValue(makePropName(pname), dflt, min,
                max);
        }
        return l;
    }

    // Our parameters handed in by class loader.
    private Object [] myParameters;

    // Our interface to GWLM facilities.
    private AddOnServicesInf myServices;

    // Our logger.
    private DebugLogger myLogger;
}
