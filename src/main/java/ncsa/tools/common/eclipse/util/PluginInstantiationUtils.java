/*
 * Creates an object of a named class. Off-platform it uses Class.forName directly; under Eclipse
 * it finds the tag declared for that class on the extension point and creates the object through
 * the registry.
 */
package ncsa.tools.common.eclipse.util;

import ncsa.tools.common.eclipse.descriptors.exceptions.UnknownExtensionException;
import ncsa.tools.common.eclipse.descriptors.types.BaseDescriptorHelper;

import org.eclipse.core.runtime.Platform;

public class PluginInstantiationUtils {

    /**
     * Evaluated once at class initialisation, so a registry that appears later is not noticed.
     */
    private static final boolean IS_PLUGIN = 
        Platform.getExtensionRegistry() != null;
    
    private PluginInstantiationUtils() {
    }

    public static Object getInstance(String className, String extensionId) throws 
            UnknownExtensionException, InstantiationException, IllegalAccessException, 
            ClassNotFoundException {
        
        if (!IS_PLUGIN) {
            // Here extensionId is ignored and the default class loader applies.
            return Class.forName(className).newInstance();
        }

        String tag = BaseDescriptorHelper.getTagForClass(className, extensionId);
        return BaseDescriptorHelper.createNew(tag, extensionId);
    }
}
