/*
 * Checks that the shared DataChangeAdapter singleton still hands an event to later observers when
 * an earlier one throws: a failing observer is registered before a recording one, and the same
 * event must reach the second.
 */
package com.gallerel.repository.event;

import static org.junit.Assert.assertSame;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.EventsFactory;

import org.junit.Test;

public class DataChangeAdapterTest {

    @Test
    public void anEventReachesTheObserversAfterOneThatFails() {
        // A one-slot array lets the anonymous observer record the event, since a captured local
        // must be final.
        final DataChangeEvent[] told = new DataChangeEvent[1];
        DataChangeAdapter adapter = DataChangeAdapter.getInstance();
        adapter.registerObserver(new DataChangeEventObserver() {
            public void dataChanged(DataChangeEvent event) {
                throw new IllegalStateException("failing observer");
            }
        });
        adapter.registerObserver(new DataChangeEventObserver() {
            public void dataChanged(DataChangeEvent event) {
                told[0] = event;
            }
        });
        DataChangeEvent event = EventsFactory.eINSTANCE.createDataChangeEvent();
        adapter.fireDataChanged(event);
        assertSame(event, told[0]);
    }
}
