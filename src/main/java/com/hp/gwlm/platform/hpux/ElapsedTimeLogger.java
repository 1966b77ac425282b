/*
 * Records durations in milliseconds, logging each at finest level and keeping a running peak that
 * starts at 0; each new maximum is also logged at finer level.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.util.Log;

class ElapsedTimeLogger {
    private long peak;
    private String prefix;

    ElapsedTimeLogger(String prefix) {
        this.prefix = prefix;
    }
    
    long getPeak() {
        return peak;
    }
    
    void logElapsedTime(long elapsedTime) {

        Log.finest(prefix + " time: " + elapsedTime + " milliseconds");
        
        if (elapsedTime > peak) {
            peak = elapsedTime;
            Log.finer(
                "New max " + prefix + " time: " +
                peak + " milliseconds");
        }
    }
}
