package com.hp.gwlm.controller.addon;

/**
 * Controller debug logging class.
 * <p>
 * A class used to log debug messages through the controller services
 * at a configurable debug level. This class contains the logic
 * necessary to ensure consistent log message handling across
 * controllers.
 * <p>
 * The debug level is read from the <code>debugLevel</code> property
 * through the controller services; values range from 0 to 9. Without
 * services no messages are logged.
 * <p>
 * @see BaseController#getLogger
 */
class DebugLogger
{
    /**
     * Debug property name.
     */
    static final String DBG_LEVEL_PROP_NAME =
        "debugLevel";

    /**
     * Our construction method.
     *
     * @param services - The services provided to the controller
     *          module.
     */
    DebugLogger(AddOnServicesInf services)
    {
        myServices = services;
        if (myServices != null)
            myDbgLevel = (int)myServices.getPropertyValue(DBG_LEVEL_PROP_NAME,
                myDbgLevel, 0, 9);
    }

    /**
     * Return the controller debug level.
     *
     * @return int - The debug level for the controller.
     */
    int dbgLevel()
    {
        return myDbgLevel;
    }

    /**
     * Log a message based on debug level.
     * <p>
     * This method logs a message based on the current debug level.
     * <p>
     * @param level - debug level for the current message.
     * @param msg - the debug message.
     */
    void dbgMsg(int level, String msg)
    {
        if (dbgLevel() >= level)
            logMsg(msg);
    }

    /**
     * Log a message regardless of the debug level.
     * <p>
     * @param msg - the debug message.
     */
    void logMsg(String msg)
    {
        if (myServices != null)
            myServices.logMsg(msg);
    }

    // Our interface to GWLM facilities.
    private AddOnServicesInf myServices = null;

    private int myDbgLevel = 0;
}
