package com.hp.gwlm.storage.data;

import com.hp.gwlm.common.BasicResource;

/**
 * An Aggregator interface implements an algorithm for combining data.
 *
 */
interface Aggregator {

    /**
     * Aggregate some data.
     * @param values Array of data.
     */
    public BasicResource aggregate(BasicResource[] values);
}
