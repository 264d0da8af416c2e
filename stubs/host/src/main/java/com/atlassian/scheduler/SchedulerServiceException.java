package com.atlassian.scheduler;

/** Stand-in for the host's scheduler exception: a job could not be scheduled. */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
