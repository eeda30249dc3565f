/*
 * Gives a named scheduled task its password, read and written as the "password" feature through
 * Features.
 */
package com.gallerel.soa.model.scheduling;

import com.gallerel.soa.model.repository.IRepositoryObject;
import com.gallerel.soa.model.util.Features;

/**
 * A task that runs at scheduled times.
 */
public interface ScheduledTask extends IRepositoryObject {

    default String getPassword() {
        return Features.get(this, "password");
    }

    default void setPassword(String value) {
        Features.set(this, "password", value);
    }
}
