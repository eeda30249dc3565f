package com.gallerel.repository.event;

import com.gallerel.soa.model.events.DataChangeEvent;

/**
 * Is told of each change that the repository commits.
 */
public interface DataChangeEventObserver {

    /**
     * This runs on the firing thread. A RuntimeException thrown here is logged, and the other
     * observers are still told.
     */
    void dataChanged(DataChangeEvent event);
}
