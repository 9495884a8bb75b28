/*
 * Resolves extension tags to class names and new instances for one extension point. It switches on
 * whether an Eclipse extension registry is running. With a registry, lookups go to
 * BaseDescriptorHelper. Without one, the constructor builds a SimpleExtensionMap from the
 * plugin.xml files visible to root's class loader. Later lookups read that map, which loads each
 * class on first request and caches it.
 */
package ncsa.tools.common.eclipse.util;

import java.util.Arrays;

import ncsa.tools.common.NCSAConstants;
import ncsa.tools.common.eclipse.descriptors.types.BaseDescriptorHelper;
import ncsa.tools.common.exceptions.ConfigurationException;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.XmlUtils;

import org.eclipse.core.runtime.Platform;

public abstract class AbstractExtensionRegistry {
    /**
     * Attribute names read from each contributed element: the map keys on the tag value and stores
     * the class value.
     */
    private static final String TAG_TAG = "tag";   //get first attribute with this name
    private static final String TAG_CLASS = "class"; //get first attribute with this name
    /**
     * Stays null when a platform registry exists at construction, so only the off-platform
     * branches may touch it.
     */
    private SimpleExtensionMap extensionMap;
    private final String EXT_PT;

    /**
     * Root selects the class loader used both to find plugin.xml files and to load classes; null
     * falls back to PluginResourceUtils.
     */
    protected AbstractExtensionRegistry(String extensionId, Class root) throws InitializationException {
        EXT_PT = extensionId;
        if (Platform.getExtensionRegistry() == null) {
            try {
                extensionMap = new SimpleExtensionMap(root, EXT_PT, TAG_TAG, TAG_CLASS);
            } catch (Throwable t) {
                // Any failure while scanning or parsing plugin.xml files surfaces here, since the
                // map constructor declares Throwable.
                throw new InitializationException(
                        "AbstractExtensionRegistry",
                        t);
            }
        }
        
    }

    /**
     * Off-platform, the named class is actually loaded (and cached) just to read its fully
     * qualified name.
     */
    public String getClass(String tag) throws ClassNotFoundException {
        try {
            if (Platform.getExtensionRegistry() != null) {
                return BaseDescriptorHelper.getClassForExtension(
                        tag, EXT_PT);
            } else {
                return extensionMap.getTypeClass(tag).getName();
            }
        } catch (Throwable t) {
            // An unknown tag fails inside getTypeClass and is reported as ClassNotFoundException.
            throw new ClassNotFoundException("getExtensionInstance",
                    t);
        }
    }
    
    public synchronized String showInstantiated() {
        // the local map only exists when no Eclipse platform is running
        if (Platform.getExtensionRegistry() != null) {
            return "NO REGISTRY CREATED -- Eclipse Platform exists";
        }
        StringBuffer sb = new StringBuffer();
        try {
            sb.append ("------------------- REGISTRY: " + EXT_PT + "-------------------------");
            sb.append (NCSAConstants.LINE_SEP);
            // Tags not yet requested appear as String class names and requested ones as Class
            // objects, so output depends on earlier lookups.
            sb.append(XmlUtils.asXML(extensionMap.types));
        } catch (Throwable t) {
            sb.setLength(0);
            sb.append("could not pretty print registry: "
                + Arrays.asList(t.getStackTrace()));
        }
        return sb.toString();
    }
    
    protected Object getExtensionInstance(String tag) throws ConfigurationException {
        Object o = null;
        try {
            if (Platform.getExtensionRegistry() != null) {
                o = BaseDescriptorHelper.createNew(
                        tag, EXT_PT);
            } else {
                Class clazz = extensionMap.getTypeClass(tag);
                if (clazz != null) {
                    // Requires an accessible no-argument constructor; any failure becomes
                    // ConfigurationException.
                    o = clazz.newInstance();
                }
            }
            return o;
        } catch (Throwable t) {
            throw new ConfigurationException(
                    "getExtensionInstance",
                    t);
        }
    }
}
