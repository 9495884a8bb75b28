/*
 * Collects, without the Eclipse runtime, the contributions to one extension point from every
 * plugin.xml that a class loader can see. Each file is parsed with dom4j. Each extension element
 * whose point attribute equals the requested id contributes all its direct child elements. Results
 * follow the loader's file order, then document order. SimpleExtensionMap consumes the result,
 * reading tag and class attributes from these children.
 */
package ncsa.tools.common.eclipse.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import ncsa.tools.common.util.XmlUtils;

import org.dom4j.Attribute;
import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class SingleClasspathPluginParser {

    private SingleClasspathPluginParser() {
    }
    
    public static Element[] getExtensions(String extensionPoint) throws Throwable {
        return getExtensions(extensionPoint, null);
    }
    
    public static Element[] getExtensions(String extensionPoint, Class root) throws Throwable {
        // Rejected early because the id is compared with equals against each point value below.
        if (extensionPoint == null) {
            throw new IllegalArgumentException("no extension point specified");
        }
        if (root == null) {
            root = PluginResourceUtils.class;
        }
        
        List eList = new ArrayList();
        // Returns every plugin.xml resource visible to that loader, e.g. one per jar or directory
        // that has one.
        Enumeration pluginXml = root.getClassLoader().getResources("plugin.xml");
        if(pluginXml != null) {
            while(pluginXml.hasMoreElements()) {   
                URL url = (URL)pluginXml.nextElement();    
                InputStream stream = url.openStream();
                Element plugin = XmlUtils.dom4jElementFromStream(stream);
                
                List extensions = plugin.elements("extension");
                if (extensions != null) {
                    Iterator iterator = extensions.iterator();
                    while(iterator.hasNext()) {
                        Element extension = (Element)iterator.next();
                        

                        Attribute point = extension.attribute("point");
                        if (point != null) {
                            // Exact, case-sensitive match; extension elements lacking a point
                            // attribute are skipped.
                            if(extensionPoint.equals(point.getValue())) {
                                // collect the direct children of the matching extension
                                List children = extension.elements();
                                if (children != null) {
                                    eList.addAll(children);
                                }
                                
                            }
                        }
                    }
                    
                }
            }
        }
        // Yields an empty array, not null, when nothing matches or no plugin.xml is found.
        return (Element[])eList.toArray(new Element[0]);
    }  
}
