/*
 * Interface for a controller that turns a metric reading and the current actuator value into the
 * next actuator value.
 */
package com.hp.gwlm.controller.addon;

public interface BlackController
{
    void setReferenceValue(double newReferenceValue);
    double getNextActuatorValue(double currentMetricValue, 
                                double currentActuatorValue);
    void setControllerGain(double newGain);
    void reset();
}
