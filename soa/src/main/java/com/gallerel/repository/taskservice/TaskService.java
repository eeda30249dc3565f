package com.gallerel.repository.taskservice;

/**
 * A kind of task that the depot can run, as listed by the REST API.
 */
public interface TaskService {

    /**
     * This id appears as the typeid attribute in the taskservices feed.
     */
    String getTaskTypeID();

    String getTaskName();

    String getTaskDescription();
}
