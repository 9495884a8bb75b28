/*
 * Runs the library with no OSGi framework, so plugin.xml and the resources are looked up on the
 * ordinary class path and bundle URIs are expected to resolve by their path. The tests cover the
 * point's extensions as parsed from plugin.xml, class loading and reuse in SimpleExtensionMap, and
 * the sample registry. They also cover resource lookup and kinds, and the null, missing and
 * failing cases with the exceptions each is expected to give.
 */
package ncsa.tools.common.eclipse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Enumeration;

import ncsa.tools.common.eclipse.util.sample.SampleRegistry;
import ncsa.tools.common.exceptions.ConfigurationException;
import ncsa.tools.common.exceptions.ResourceRetrievalException;

import org.dom4j.Element;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The library off the platform, with the test plugin.xml and resources on the class path.
 */
public class PlainJvmTest {
    private static final String POINT = SampleRegistry.POINT;

    /**
     * The host is the test plug-in's id; off the platform, the assertions expect only the path to
     * matter.
     */
    private static URI uri(String name) {
        return URI.create("bundle://ncsa.tools.common.eclipse.util.tests/" + name);
    }

    @Test
    public void extensionsOfThePointComeFromPluginXml() throws Throwable {
        // Three extensions of the point are expected, in declaration order, the first tagged
        // "list".
        Element[] types = SingleClasspathPluginParser.getExtensions(POINT);
        assertEquals(3, types.length);
        assertEquals("list", types[0].attributeValue("tag"));
        // Naming a root class is expected to find the same three extensions.
        assertEquals(3, SingleClasspathPluginParser.getExtensions(POINT, SampleRegistry.class).length);
    }

    @Test
    public void tagMapLoadsTheDeclaredClass() throws Throwable {
        SimpleExtensionMap map = new SimpleExtensionMap(POINT, "tag", "class");
        assertTrue(map.containsType("list"));
        assertFalse(map.containsType("none"));
        assertSame(ArrayList.class, map.getTypeClass("list"));
        // the second lookup takes the loaded class from the map
        assertSame(ArrayList.class, map.getTypeClass("list"));
        // a root from another class loader: the declared classes come from that loader too
        URL testClasses = SampleRegistry.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above it, so Item can be found only in
        // the test-classes root through this loader.
        try (URLClassLoader other = new URLClassLoader(new URL[] {testClasses}, null)) {
            Class<?> root = other.loadClass(SampleRegistry.Item.class.getName());
            assertSame(other, new SimpleExtensionMap(root, POINT, "tag", "class").getTypeClass("item").getClassLoader());
        }
    }

    @Test
    public void registryResolvesAndInstantiatesTags() throws Exception {
        SampleRegistry registry = new SampleRegistry();
        assertEquals(SampleRegistry.Item.class.getName(), registry.getClass("item"));
        assertTrue(registry.getExtensionInstance("item") instanceof SampleRegistry.Item);
        // Off the platform the listing is a header line followed by the registry's map.
        String shown = registry.showInstantiated();
        assertTrue(shown, shown.startsWith("------------------- REGISTRY: " + POINT));
        // The entry has the form XmlUtils.asXML writes, with a Class value given by its name.
        assertTrue(shown, shown.contains("key=\"item\" value=\"" + SampleRegistry.Item.class.getName() + "\""));
    }

    @Test
    public void instantiationLoadsTheClassByName() throws Exception {
        // Off the platform the class is expected to load by name, though under Equinox the same
        // call goes through the point's extensions.
        assertTrue(PluginInstantiationUtils.getInstance("java.util.ArrayList", POINT) instanceof ArrayList);
    }

    @Test
    public void resourcesAreFoundByUriPath() throws Exception {
        assertTrue(PluginResourceUtils.exists(uri("conf/greeting.txt")));
        assertTrue(PluginResourceUtils.getResource(uri("conf/greeting.txt")).getPath().endsWith("/conf/greeting.txt"));
        Enumeration<?> plugins = PluginResourceUtils.getResources(uri("plugin.xml"));
        plugins.nextElement();
        // One element is taken first, so this needs at least two plugin.xml roots on the class
        // path.
        assertTrue("every plugin.xml on the class path", plugins.hasMoreElements());
    }

    @Test
    public void resourcesAreReadByUriAndBundleId() throws Exception {
        // The caller owns the stream and closes it here.
        try (InputStream in = PluginResourceUtils.getResourceAsStream(uri("conf/greeting.txt"))) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertEquals("hello", PluginResourceUtils.getResourceAsString(uri("conf/greeting.txt")));
        // a bundle's resource is read as a string and its stream closed
        boolean[] closed = {false};
        // A handler passed to the URL constructor supplies the made-up "test" protocol, so the
        // stream can record when it is closed.
        URL url = new URL(null, "test:greeting", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        // The one-element array lets the anonymous class set the flag that the
                        // test reads afterwards.
                        return new ByteArrayInputStream("hello".getBytes()) {
                            public void close() {
                                closed[0] = true;
                            }
                        };
                    }
                };
            }
        });
        // Every Bundle method on this proxy returns the URL, so whichever one getResourceAsString
        // asks for the resource, it gets this stream.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Bundle.class},
            (proxy, method, args) -> url);
        assertEquals("hello", PluginResourceUtils.getResourceAsString(bundle, "greeting"));
        assertTrue("stream closed", closed[0]);
    }

    @Test
    public void resourceKindsFollowTheUrl() throws Exception {
        // Makes an empty directory next to conf in the test output for the isEmpty case; a false
        // result from mkdir on a rerun does no harm.
        new File(new File(getClass().getResource("/conf").toURI()).getParentFile(), "empty").mkdir();
        assertTrue(PluginResourceUtils.isFile(uri("conf/greeting.txt")));
        assertFalse(PluginResourceUtils.isFile(uri("conf")));
        assertTrue(PluginResourceUtils.isDirectory(uri("conf")));
        assertFalse(PluginResourceUtils.isEmpty(uri("conf")));
        assertTrue(PluginResourceUtils.isEmpty(uri("empty")));
        assertFalse(PluginResourceUtils.isJar(uri("conf/greeting.txt")));
        // This path is found inside the dom4j jar on the class path, giving a jar URL.
        assertTrue(PluginResourceUtils.isJar(uri("org/dom4j/Element.class")));
        assertTrue(PluginResourceUtils.isFile(uri("org/dom4j/Element.class")));
        // Entries inside a jar are expected to count as files and directories too.
        assertTrue(PluginResourceUtils.isDirectory(uri("org/dom4j")));
        // Off the platform no URL is expected to be a bundle resource.
        assertFalse(PluginResourceUtils.isBundleResource(uri("conf/greeting.txt")));
    }

    @Test
    public void nullOrMissingResourcesGiveNullOrFalse() throws Exception {
        assertFalse(PluginResourceUtils.exists(uri("conf/none.txt")));
        assertFalse(PluginResourceUtils.exists(null));
        assertNull(PluginResourceUtils.getResource(null));
        assertNull(PluginResourceUtils.getResources(null));
        // A missing resource gives a null stream, while getResourceAsString on the same URI
        // throws.
        assertNull(PluginResourceUtils.getResourceAsStream(uri("conf/none.txt")));
        assertNull(PluginResourceUtils.getResourceAsString((URI) null));
        assertFalse(PluginResourceUtils.isDirectory(uri("conf/none.txt")));
    }

    @Test
    public void errorPathsGiveTheirExceptions() throws Throwable {
        // A null point is rejected outright rather than giving an empty array.
        assertThrows(IllegalArgumentException.class, () -> SingleClasspathPluginParser.getExtensions(null));
        assertThrows(ResourceRetrievalException.class,
            () -> PluginResourceUtils.getResourceAsString(uri("conf/none.txt")));
        SimpleExtensionMap map = new SimpleExtensionMap(POINT, "tag", "class");
        assertThrows(ResourceRetrievalException.class, () -> map.getTypeClass("none"));
        // Both an undeclared tag and "missing" are expected to give ResourceRetrievalException
        // from the map.
        assertThrows(ResourceRetrievalException.class, () -> map.getTypeClass("missing"));
        SampleRegistry registry = new SampleRegistry();
        // The registry reports an undeclared tag as ClassNotFoundException, and a failed
        // instantiation as ConfigurationException.
        assertThrows(ClassNotFoundException.class, () -> registry.getClass("none"));
        assertThrows(ConfigurationException.class, () -> registry.getExtensionInstance("missing"));
    }
}
