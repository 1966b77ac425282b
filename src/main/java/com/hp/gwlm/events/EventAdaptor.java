package com.hp.gwlm.events;

/**    
 * The EventAdaptor interface has only one method:
 *
 * void deliver(GwlmEvent ev, String client)
 *
 * Any adaptors intended to be used with EventHandler must conform to this interface.
 */
public interface EventAdaptor
{
        /**    
         * Delivers one event; client is the host that sent it, or null if unknown.
         */
        void deliver(GwlmEvent ev, String client);

}
