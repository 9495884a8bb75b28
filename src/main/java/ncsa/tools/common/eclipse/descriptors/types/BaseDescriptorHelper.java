package ncsa.tools.common.eclipse.descriptors.types;

import ncsa.tools.common.eclipse.descriptors.exceptions.UnknownExtensionException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Resolves tags and classes through the Eclipse extension registry, by the "tag" and "class"
 * attributes of the configuration elements of an extension point.
 */
public class BaseDescriptorHelper {
    private static final String TAG_TAG = "tag";
    private static final String TAG_CLASS = "class";

    private BaseDescriptorHelper() {
    }

    public static String getClassForExtension(String tag, String extensionPointId)
            throws UnknownExtensionException {
        return find(TAG_TAG, tag, extensionPointId).getAttribute(TAG_CLASS);
    }

    public static String getTagForClass(String className, String extensionPointId)
            throws UnknownExtensionException {
        return find(TAG_CLASS, className, extensionPointId).getAttribute(TAG_TAG);
    }

    /**
     * Creates the instance the registry's way, so the class is loaded by its contributing bundle.
     */
    public static Object createNew(String tag, String extensionPointId)
            throws UnknownExtensionException, InstantiationException {
        try {
            return find(TAG_TAG, tag, extensionPointId).createExecutableExtension(TAG_CLASS);
        } catch (CoreException e) {
            InstantiationException ie = new InstantiationException("could not create " + tag);
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Returns the first configuration element of the extension point whose attribute has the value.
     */
    private static IConfigurationElement find(String attribute, String value, String extensionPointId)
            throws UnknownExtensionException {
        IConfigurationElement[] elements =
            Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId);
        for (int i = 0; i < elements.length; i++) {
            if (value.equals(elements[i].getAttribute(attribute))) {
                return elements[i];
            }
        }
        throw new UnknownExtensionException(
            "no extension of " + extensionPointId + " has " + attribute + " " + value);
    }
}
