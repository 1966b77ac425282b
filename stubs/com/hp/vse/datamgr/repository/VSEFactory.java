/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSEFactory), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * The factory of the VSE repository objects a plug-in provides.
 * {@link #getFactory()} loads the plug-in's factory, named by the system
 * property com.hp.vse.factory (default com.hp.gwlm.vse.VSEFactoryImpl).
 */
public abstract class VSEFactory {

    /** System property naming the factory class. */
    public static final String FACTORY_PROPERTY = "com.hp.vse.factory";

    /** The factory class used when the property is not set. */
    public static final String DEFAULT_FACTORY = "com.hp.gwlm.vse.VSEFactoryImpl";

    private static VSEFactory factory;

    /**
     * Returns the factory, creating it on first use from the class named by
     * the system property com.hp.vse.factory.
     *
     * @return the factory
     * @throws VSERepositoryException when the class cannot be loaded, is not
     *         a VSEFactory, or cannot be created
     */
    public static synchronized VSEFactory getFactory() throws VSERepositoryException {
        String name = System.getProperty(FACTORY_PROPERTY, DEFAULT_FACTORY);
        if (factory == null || !factory.getClass().getName().equals(name)) {
            try {
                Object f = Class.forName(name).getDeclaredConstructor().newInstance();
                if (!(f instanceof VSEFactory)) {
                    throw new VSERepositoryException(name + " is not a " + VSEFactory.class.getName());
                }
                factory = (VSEFactory) f;
            } catch (ReflectiveOperationException e) {
                VSERepositoryException ve = new VSERepositoryException(
                        "cannot create VSE factory " + name + ": " + e);
                ve.initCause(e);
                throw ve;
            }
        }
        return factory;
    }

    /**
     * Creates a repository manager.
     *
     * @return the repository manager
     * @throws VSERepositoryException when it cannot be created
     */
    public abstract VSERepositoryManager create() throws VSERepositoryException;

    /**
     * Creates a license manager.
     *
     * @return the license manager
     * @throws VSERepositoryException when it cannot be created
     */
    public abstract VSELicenseManager createLicenseMgr() throws VSERepositoryException;

    /**
     * Creates a workload builder.
     *
     * @return a new workload builder
     * @throws VSERepositoryException when it cannot be created
     */
    public abstract VSEWorkloadBuilder createWorkloadBuilder() throws VSERepositoryException;
}
