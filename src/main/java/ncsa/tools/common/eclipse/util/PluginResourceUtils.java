package ncsa.tools.common.eclipse.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;

import ncsa.tools.common.exceptions.ResourceRetrievalException;
import ncsa.tools.common.util.ResourceUtils;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Utilities class for some of the generic resource retrieval utilities in ResourceUtils,
 * able to handle bundle resources when running as a plugin.
 */
public class PluginResourceUtils {
        
	private PluginResourceUtils() {
	}
        
	/**
	 * Tests if a resource can be found.
	 * @param uri Resource uri.
	 * @return True if the resource can be found.
	 * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
	 */
    public static boolean exists(URI uri) throws ResourceRetrievalException {
    	// A null uri or a resource that is not found both give false.
    	if (getResource(uri) != null) {
    		return true;
    		}
    	return false;
    }
        
    /**
     * Retrieves a resource from the bundle named by the uri host when running
     * as a plugin, otherwise with the class loader. 
     * @param uri Resource uri
     * @return The resource URL, or null if the uri is null or the resource is not found.
     * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
     */
    public static URL getResource(URI uri) throws ResourceRetrievalException {
    	if (uri == null) {
    		return null;
    		}
		URL resURL = null;
    	// The host is the bundle id and the path, minus its first character (normally '/'), is the
    	// resource name. For example host "a.b" and path "/conf/x.xml" give bundle "a.b" and name
    	// "conf/x.xml".
    	String bundleId = uri.getHost();
    	String name = uri.getPath().substring(1);
		if (Platform.getExtensionRegistry() != null) {
			// A bundle id is required only under the platform; outside it the host is ignored and
			// this class's class loader is searched by name alone.
			if (bundleId == null) {
				throw new ResourceRetrievalException("cannot get "  +
					name  + ": no bundle defined");
			}
			Bundle bundle = Platform.getBundle(bundleId);
			resURL = bundle == null ? null : bundle.getResource(name);
		} else {
			resURL = PluginResourceUtils.class.getClassLoader().getResource(name);
		}
		return resURL;
    }
    
	/**
	 * Get a resource as a stream.
	 * @param bundle Bundle holding the resource.
	 * @param name Resource name.
	 * @return The resource as a stream.
	 * @throws ResourceRetrievalException if the stream could not be retrieved.
	 */
    public static InputStream getResourceAsStream(Bundle bundle, String name) 
    	throws ResourceRetrievalException {
    	try {
            // Any failure, including a missing resource, becomes ResourceRetrievalException. The
            // returned stream is open and the caller closes it.
            return bundle.getResource(name).openStream();
    	} catch (Throwable t) {
    		throw new ResourceRetrievalException("could not get resource stream " + name,
    			t);
    		}
    }
    
	/**
	 * Get a resource as a stream.
	 * @param bundleId Bundle identifier.
	 * @param name Resource name.
	 * @return The resource as a stream.
	 * @throws ResourceRetrievalException if the stream could not be retrieved.
	 */
    public static InputStream getResourceAsStream(String bundleId, String name) 
    		throws ResourceRetrievalException {
    	InputStream is = null;
    	// Outside the platform the class loader returns null for a missing resource instead of
    	// throwing.
    	if (Platform.getExtensionRegistry() != null) {
    		if (bundleId == null) {
    			throw new ResourceRetrievalException("cannot get "  +
    				name  + ": no bundle defined");
    		}
			Bundle bundle = Platform.getBundle(bundleId);
    		is = getResourceAsStream(bundle, name);
		} else {
			is = PluginResourceUtils.class.getClassLoader().getResourceAsStream(
       			name);
       	}
		return is;
    }
    
	/**
	 * Retrieves a resource as a stream.  
	 * @param uri uri for resource.
	 * @return The resource as a stream, or null if the uri is null.
	 * @throws ResourceRetrievalException Thrown if the stream could not
	 * be retrieved.
	 */
	public static InputStream getResourceAsStream(URI uri) throws ResourceRetrievalException { 
		if (uri == null) {
			return null;
				}
		// Split as in getResource: host is the bundle id, path without its first character is the
		// name.
		String bundleId = uri.getHost();
		String name = uri.getPath().substring(1);
		return getResourceAsStream(bundleId, name);
	} 
        
    /**
     * Retrieves a resource from bundle and return it as a string.  
     * Beware of performance implications, as large resources would
     * be returned.
     * @param bundle Bundle holding the resource.
     * @param name Name of resource.
     * @return The resource as a string.
     * @throws ResourceRetrievalException If the resource could not be read.
     */
    public static String getResourceAsString(Bundle bundle, String name) 
    		throws ResourceRetrievalException {
    	String contents = null;
		try (InputStream is = bundle.getResource(name).openStream()) {
			// No charset is given, so bytes are decoded with the platform default charset.
			InputStreamReader reader = new InputStreamReader(is);
			StringWriter sw = new StringWriter();
			// Reads in 16384-character chunks and holds the whole resource in memory.
			char[] buf = new char[16384];
			for (;;) {
				try {
					int read = reader.read(buf, 0, buf.length);
					// read returns -1 at end of stream; a count of 0 is also taken as the end.
					if (read <= 0) {
						break;
						} else {
						sw.write(buf, 0, read);
					}
				} catch (EOFException e) {
					continue;
					}
				}
			contents = sw.toString();
		}catch (Throwable t) {
			throw new ResourceRetrievalException(
				"could not get resource " + name, t);
			}
		return contents;
	}
       
    /**
     * Retrieves a resource from bundle and return it as a string.  
     * Beware of performance implications, as large resources would
     * be returned.
     * @param bundleId Bundle holding the resource.
     * @param name Name of resource.
     * @return The resource as a string.
     * @throws ResourceRetrievalException If the resource could not be read.
     */
    public static String getResourceAsString(String bundleId, String name) 
    		throws ResourceRetrievalException {
    	String contents = null;
       	if (Platform.getExtensionRegistry() != null) {
    		if (bundleId == null) {
    			throw new ResourceRetrievalException("cannot get "  +
    				name  + ": no bundle defined");
    		}
			Bundle bundle = Platform.getBundle(bundleId);
    		contents = getResourceAsString(bundle, name);
		} else {
		    // Outside the platform the bundle id is ignored and ResourceUtils does the reading.
		    contents = ResourceUtils.resourceAsString(name);
		}
       	return contents;
    }
	
	/**
	 * Retrieves a resource from bundle or path and return it as a string.  
	 * Beware of performance implications, as large resources would
	 * be returned.
	 * @param uri Resource uri.
	 * @return The resource as a string, or null if the uri is null.
	 * @throws ResourceRetrievalException If the resource could not be read.
	 */
	public static String getResourceAsString(URI uri) throws    	
		ResourceRetrievalException {
		if (uri == null) {
			return null;
			}
		String bundleId = uri.getHost();
		String name = uri.getPath().substring(1);
		return getResourceAsString(bundleId, name);
		}
       
    //=========================================================================
    //  Multiple resource extraction
    //=========================================================================
   
    /**
     * <p>Retrieves all resources whose path matches the given resource path,
     * from the bundle when running as a plugin, otherwise from the class loader.</p>
     *
     * @param uri uri of resource to return.
     * @return A enumeration of resources that matched the given resource path,
     * this may be empty; null if the uri is null.
     */
    public static Enumeration getResources(URI uri) 
    	throws ResourceRetrievalException, IOException {
    	if (uri == null) {
    		return null;
			}
		Enumeration resources = null;
    	String bundleId = uri.getHost();
    	String name = uri.getPath().substring(1);

    	// Under the platform only the named bundle is searched. Outside it, every match visible to
    	// this class's class loader is returned.
    	if (Platform.getExtensionRegistry() != null) {
			if (bundleId == null) {
				throw new ResourceRetrievalException("cannot get "  +
					name  + ": no bundle defined");
			}
			Bundle bundle = Platform.getBundle(bundleId);
			resources = bundle == null ? null : bundle.getResources(name);
		} else {
			resources = PluginResourceUtils.class.getClassLoader().getResources(name);
		}
    	return resources;
	}   

	/**
	 * Convenience method to determine if a resource is a bundle resource.
	 * @param uri Resource uri.
	 * @return True if a bundle resource, false otherwise.
	 * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
	 */
	public static boolean isBundleResource(URI uri) 
		throws ResourceRetrievalException {
		URL url = getResource(uri);
		if (url == null) {
			return false;
			}
		// Any protocol whose name begins with "bundle" counts.
		return url.getProtocol().startsWith("bundle");
		}
        
	/**
	 * Convenience method to determine if a resource URI is a directory.
	 * @param uri Resource uri
	 * @return True if a directory, otherwise false.
	 * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
	 * @throws IOException if the resource is in a jar and cannot be accessed.
	 */
    public static boolean isDirectory(URI uri) throws ResourceRetrievalException, IOException {
 		URL url = getResource(uri);
		if (url == null) {
			return false;
			}
		// Only "file" and "jar" URLs are examined; any other protocol, such as a bundle URL, gives
		// false.
		String protocol = url.getProtocol();
		if (protocol.equals("file")) {
			return new File(url.getFile()).isDirectory();
			} else if (protocol.startsWith("jar")) {
			JarURLConnection jc = (JarURLConnection)url.openConnection();
			JarEntry entry = jc.getJarEntry();
			return entry.isDirectory();
			} 
		return false;
        }

	/**
	 * Convenience method to determine if a resource URI is an empty directory.
	 * @param uri Resource uri
	 * @return True if an empty directory, otherwise false.
	 * @throws ResourceRetrievalException If the resource could not be read.
	 * @throws IOException If an error occurs determining emptyness.
	 */
    public static boolean isEmpty(URI uri) throws ResourceRetrievalException, IOException {
        // A directory counts as empty when reading it as a string gives null or nothing. Anything
        // that is not a directory is never empty.
        if (isDirectory(uri)) {
        	String contents = getResourceAsString(uri);
        	if (contents == null || contents.length() == 0) {	
        		return true;
        		}
        	}
        return false;
        }
            
	/**
	 * Convenience method to determine if a resource URI is a file.
	 * @param uri Resource uri
	 * @return True if a file, otherwise false.
	 * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
	 * @throws IOException If an error occurs accessing resource.
	 */
   public static boolean isFile(URI uri) throws ResourceRetrievalException, IOException {
			URL url = getResource(uri);
				if (url == null) {
					return false;
					}
				String protocol = url.getProtocol();
				// Mirrors isDirectory. Inside a jar, any entry that is not a directory counts as a
				// file.
				if (protocol.equals("file")) {
					return new File(url.getFile()).isFile();
					} else if (protocol.startsWith("jar")) {
					JarURLConnection jc = (JarURLConnection)url.openConnection();
					JarEntry entry = jc.getJarEntry();
					return !entry.isDirectory();
					} 
				return false;
        }
        
 		/**
		 * Convenience method to determine if a resource is inside a jar by checking
		 * to see if its url protocol is prefixed with "jar".
		 * @param uri Resource uri
		 * @return True if it is in a jar file, otherwise false.
		 * @throws ResourceRetrievalException If no bundle is defined while running as a plugin.
		 */
        public static boolean isJar(URI uri) 
        		throws ResourceRetrievalException {
         	URL url = getResource(uri);
			if (url == null) {
				return false;
				}
			// Only the protocol is tested, so a "file" URL that names a jar file gives false.
			return url.getProtocol().startsWith("jar");
        }
        
	}
