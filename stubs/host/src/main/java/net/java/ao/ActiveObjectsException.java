package net.java.ao;

/** Stand-in for the host's Active Objects exception: a database operation failed. */
public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }
}
