package ncsa.tools.common.util;

import java.io.InputStream;

import ncsa.tools.common.exceptions.ResourceRetrievalException;

/**
 * Reads resources from the class path.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Returns the text of the named resource, decoded with the platform default charset.
     * @throws ResourceRetrievalException If the resource is missing or cannot be read.
     */
    public static String resourceAsString(String name) throws ResourceRetrievalException {
        InputStream is = ResourceUtils.class.getClassLoader().getResourceAsStream(name);
        if (is == null) {
            throw new ResourceRetrievalException("could not find resource " + name);
        }
        try (InputStream in = is) {
            return new String(in.readAllBytes());
        } catch (Throwable t) {
            throw new ResourceRetrievalException("could not read resource " + name, t);
        }
    }
}
