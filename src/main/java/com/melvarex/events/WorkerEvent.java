package com.melvarex.events;

/**
 * Generic bus event carrying the id of a worker task
 */
public class WorkerEvent {
    /**
     * Subscribers compare this id to find out which task the event belongs to.
     */
    private String taskId;

    public WorkerEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
