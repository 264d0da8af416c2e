package com.atlassian.crowd.exception;

/** Stand-in for the host's directory error API: DirectoryInstantiationException. */
public class DirectoryInstantiationException extends OperationFailedException {
    public DirectoryInstantiationException() {
    }

    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
