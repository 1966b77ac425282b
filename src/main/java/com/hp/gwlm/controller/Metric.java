package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;

/**
 * Represents the most recent copy of a metric as known to the agent.
 */
public class Metric {
  private long timestamp;
  private BasicResource value;


  /**
   * Construct from the given values.
   * Note that both are required, even though the timestamp is zero if the value was never set.
   */
   Metric(long newTimestamp, BasicResource newValue) {
    timestamp = newTimestamp;
    value = newValue;
  }

  /**
   * When was the most recent value collected?
   */
  long getTimestamp() {
    return timestamp;
  }

  BasicResource getValue() {
    return value;
  }
}
