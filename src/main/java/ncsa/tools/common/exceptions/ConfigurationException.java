package ncsa.tools.common.exceptions;

/**
 * Thrown when a configured extension cannot be resolved or instantiated.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
