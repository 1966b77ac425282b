package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

//-------------------------------------------------------------------------
/**
 * Supplies the announcement messages used by a <code>LogThrottle</code>
 * when it begins, continues and ends the suppression of repetitive log
 * messages.
 *
 */
//-------------------------------------------------------------------------
public interface LogThrottleMsg {

    //-------------------------------------------------------------------------
    /**
     * Identify the announcement message which triggers the start of
     * throttling.
     *
     * @return MessageKey - The key name to be used to define this message.
     */
    //-------------------------------------------------------------------------

    public MessageKey msgSuppressBeginKey();

    //-------------------------------------------------------------------------
    /**
     * Provide the arguments for the start of throttle message.
     *
     */
    //-------------------------------------------------------------------------

    public Object[] msgSuppressBeginArgs(int count);

    //-------------------------------------------------------------------------
    /**
     * Identify the message which tells someone that throttling is in effect.
     *
     * @return MessageKey - The key name to be used to define this message.
     */
    //-------------------------------------------------------------------------

    public MessageKey msgSuppressStillKey();

    //-------------------------------------------------------------------------
    /**
     * Provide the arguments for the throttle in effect.
     *
     */
    //-------------------------------------------------------------------------

    public Object[] msgSuppressStillArgs(int count);

    //-------------------------------------------------------------------------
    /**
     * Identify the message which triggers the release of the
     * throttling.  The caller may want to send a minimal amount of extra
     * information to the originator of the troublomsome conditions.
     *
     * @return MessageKey - The key name to be used to define this message.
     */
    //-------------------------------------------------------------------------

    public MessageKey msgSuppressEndKey();

    //-------------------------------------------------------------------------
    /**
     * Provide the arguments for the end of throttle message.
     *
     */
    //-------------------------------------------------------------------------

    public Object[] msgSuppressEndArgs(int count);
}
