/*
 * Stand-in for the platform's KDException: a runtime exception of the platform.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
