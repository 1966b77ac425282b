/*
 * Averages an array of resources by summing them in order and dividing the total by a resource
 * built from the array's length.
 */
package com.hp.gwlm.storage.data;

import com.hp.gwlm.common.BasicResource;

/**
 * A simple implementation of an aggregation algorithm.
 *
 */
public class SimpleAggregator implements Aggregator {

    /**
     * Basic averaging algorithm.
     */
    public BasicResource aggregate(BasicResource[] values) {

        BasicResource rval = new BasicResource();
        for (int i = 0; i < values.length; i++) {
            // The result of sum is assigned back on each pass, so the running total builds up
            // whether or not sum changes rval in place.
            rval = rval.sum(values[i]);
        }
        return rval.divideBy(
            new BasicResource(
                values.length, values.length
            )
        );
    }
}
