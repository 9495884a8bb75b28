package ncsa.tools.common.exceptions;

/**
 * Thrown when an object cannot be set up.
 */
public class InitializationException extends Exception {
    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
