package com.hp.gwlm.ui.events;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.events.EventStore;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.util.Log;

import java.util.logging.Level;

/**
 * Access to Event configuration. Wrapper on top of {@link EventStore} 
 *
 */
public class EventSupport {
  
  private EventStore events = null;

  public EventSupport() {
    events = new EventStore();
  }

  /**
   * Get the descriptions of all events
   */
  public String[] getEventDescriptions() {
    return events.getEventDescriptions();
  }

  /**
   * Get the keys of all events
   */
  public String[] getEventKeys() {
    return events.getEventKeys();
  }

  /**
   * Determines if the event is filtered-out given the 
   * event type.
   */
  public boolean isFiltered(String eventType) {
    return EventStore.isFiltered(eventType);
  }

  /**
   * Get the severity of the specified <code>eventKey</code>
   */
  public String getSeverity(String eventKey) {
    return EventStore.getSeverity(eventKey);
  }

  /**
   * Writes the event configuration out.
   */
  public void write() throws PropertyException {
    EventStore.write();
  }

  /**
   * Configure the Event state and severity for the specified
   * <code>eventKey</code>
   */
  public void setEventConfig(String eventKey, String state, String severity) {
    EventStore.setEventConfig(eventKey, state, severity);
  }

  /**
   * Push out the event configuration
   * to the nodemanager(s)
   */
  public void pushEventConfig() {
    try {
      NodeMgrCollection nmc = new NodeMgrCollection();
      nmc.pushEventConfig(EventStore.getEnabledEvents());
    } catch (Exception e) {
      Log.warning(MessageKey.EVENT_PUSH_ERROR, new Object[] {e});
      Log.log(Level.WARNING, e); 
    }
  }  

}
