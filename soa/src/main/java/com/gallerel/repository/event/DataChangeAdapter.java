package com.gallerel.repository.event;

import com.gallerel.soa.model.events.DataChangeEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The hub that tells every registered observer of each committed change.
 */
public final class DataChangeAdapter {

    private static final Logger LOG = Logger.getLogger(DataChangeAdapter.class.getName());

    private static final DataChangeAdapter INSTANCE = new DataChangeAdapter();

    /**
     * With a copy-on-write list, an observer may register or unregister during a fire without
     * failing the loop, which keeps the list as it stood when the loop began. An observer
     * registered twice is told twice, and remove drops one of the two.
     */
    private final List<DataChangeEventObserver> observers = new CopyOnWriteArrayList<DataChangeEventObserver>();

    private DataChangeAdapter() {
    }

    public static DataChangeAdapter getInstance() {
        return INSTANCE;
    }

    public void registerObserver(DataChangeEventObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(DataChangeEventObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells every observer of the event; an observer that fails is logged
     * and the others are still told.
     */
    public void fireDataChanged(DataChangeEvent event) {
        for (DataChangeEventObserver observer : observers) {
            try {
                observer.dataChanged(event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Observer " + observer + " failed on a data change event", e);
            }
        }
    }
}
