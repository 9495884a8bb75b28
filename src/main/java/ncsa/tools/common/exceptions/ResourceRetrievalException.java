package ncsa.tools.common.exceptions;

/**
 * Thrown when a resource cannot be found or read.
 */
public class ResourceRetrievalException extends Exception {
    public ResourceRetrievalException(String message) {
        super(message);
    }

    public ResourceRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }
}
