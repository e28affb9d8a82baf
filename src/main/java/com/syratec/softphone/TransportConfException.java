package com.syratec.softphone;

/**
 * Checked exception for transport configuration errors, so callers must catch or declare it. Both
 * constructors pass their arguments straight to Exception.
 */
public class TransportConfException extends Exception {
    /**
     * Constructs a {@code TransportConfException} with the specified detail message.
     *
     * @param msg
     *        The detail message
     */
    public TransportConfException(String msg) {
        super(msg);
    }

    /**
     * Constructs a {@code TransportConfException} with the specified detail message and
     * cause.
     *
     * <p> Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into the detail message of
     * this exception.
     *
     * @param msg
     *        The detail message
     *
     * @param cause The cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A null value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public TransportConfException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
