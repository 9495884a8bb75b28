package ncsa.tools.common.eclipse.util;

import java.util.Map;
import java.util.TreeMap;

import ncsa.tools.common.exceptions.ResourceRetrievalException;

import org.dom4j.Element;

/**
 * This maps type names to type classes.  The creation
 * of the map is set in the constructor; the map is
 * populated from the extensions declared in plugin.xml
 * files found on the class path.
 */
public class SimpleExtensionMap {
	
	/**
	 * Maps each tag to either the class name read from plugin.xml or, after its first successful
	 * lookup, the loaded Class. The TreeMap keeps tags sorted.
	 */
	Map types = new TreeMap();    
	
	/** Loads the declared classes: root's class loader, which found the plugin.xml files. */
	ClassLoader loader;
	
    public SimpleExtensionMap (Class root, String extensionPoint,
    	String keyName, String valueName) throws Throwable {
    	Element[] extensions = SingleClasspathPluginParser.getExtensions(extensionPoint, root);
    	loader = (root == null ? PluginResourceUtils.class : root).getClassLoader();
    	for(int i = 0; i < extensions.length; i++) {
    		String tag = extensions[i].attributeValue(keyName);
    		String clazz = extensions[i].attributeValue(valueName);				
    		// Extensions lacking either attribute are skipped. A tag declared again later replaces
    		// the earlier class name.
    		if (tag != null && clazz != null) {
    			types.put(tag, clazz);         
    			}
    		}
    	}
    
    public SimpleExtensionMap (String extensionPoint, String keyName,
    	String valueName) throws Throwable {
    	this(null, extensionPoint, keyName, valueName);
    	}
		
	public synchronized boolean containsType(String tag) {
		return types.containsKey(tag);
    	}
    	
    /**
     * Synchronized because a lookup may replace the stored name with the loaded Class. Unknown
     * tags and load failures both throw ResourceRetrievalException.
     */
    public synchronized Class getTypeClass(String tag)
		throws ResourceRetrievalException {
		Object entry = types.get(tag);
		if (entry == null) {
			throw new ResourceRetrievalException(
				"could not get element instance " + tag + " from type cache");
			}
		Class typeClass = null;
		try {
			if (entry instanceof String) {
				/* class has not been loaded; fqn should be specified */
				String fqn = (String)entry;
				typeClass = loader.loadClass(fqn);
				
				/* loaded class successfully; cache handle to class instead of key */
				types.put(tag, typeClass);
			} else {
				/* class loaded, so just cast entry to class object */
				typeClass = (Class)entry; 
			}
		} catch (Throwable t) {
			throw new ResourceRetrievalException(
				"could not cast entry for " + tag, t);
			}
		if (typeClass == null) {
			throw new ResourceRetrievalException(
				"trouble loading class for " + tag + ", fqn: " + entry + "; class was null" );
			}
		return typeClass;
		}
    }
