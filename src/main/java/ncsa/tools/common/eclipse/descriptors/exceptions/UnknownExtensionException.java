package ncsa.tools.common.eclipse.descriptors.exceptions;

/**
 * Thrown when no extension of an extension point declares the given tag or class.
 */
public class UnknownExtensionException extends Exception {
    public UnknownExtensionException(String message) {
        super(message);
    }
}
