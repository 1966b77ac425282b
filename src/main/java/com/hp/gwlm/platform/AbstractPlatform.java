package com.hp.gwlm.platform;

/**
 * Abstract class representing all platform interface objects.
 */
public abstract class AbstractPlatform
{
    /**
     * Platforms cache their session. This session is accessed by subclass
     * implementations of AbstractPlatform.
     */
    private PlatformSession session;

    /**
     * The constructor ensures that the platform interface has retrieved the
     * session when it is created.
     *
     * @param session
     *     Session in which methods are invoked
     */
    protected AbstractPlatform(PlatformSession session)
    {
        this.session = session;
    }

    /**
     * Accessor  for the session used in querying the platforms.
     */
    protected PlatformSession getSession()
    {
        return session;
    }
}
