package ncsa.tools.common.eclipse.util.sample;

import ncsa.tools.common.eclipse.util.AbstractExtensionRegistry;
import ncsa.tools.common.exceptions.ConfigurationException;
import ncsa.tools.common.exceptions.InitializationException;

/**
 * A caller's registry of the types that the test plug-in declares. In the Equinox test it is
 * loaded from the test bundle, which imports the library's package.
 */
public class SampleRegistry extends AbstractExtensionRegistry {
    public static final String POINT = "ncsa.tools.common.eclipse.util.tests.types";

    /** A type that the test plug-in declares. */
    public static class Item {
    }

    public SampleRegistry() throws InitializationException {
        super(POINT, SampleRegistry.class);
    }

    public Object getExtensionInstance(String tag) throws ConfigurationException {
        return super.getExtensionInstance(tag);
    }
}
