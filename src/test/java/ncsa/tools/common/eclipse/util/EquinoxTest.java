/*
 * Boots Equinox in this JVM and installs every class-path root whose manifest has a
 * Bundle-SymbolicName as a bundle. It starts them all and keeps the library and test plug-in
 * bundles in static fields. Each test loads classes through those bundles and invokes them
 * reflectively through call, because a class a bundle loads is a different Class from the one on
 * the test class path. For the same reason, exceptions are compared by class name. The framework
 * is started once before all tests and stopped after them.
 */
package ncsa.tools.common.eclipse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import ncsa.tools.common.eclipse.descriptors.exceptions.UnknownExtensionException;
import ncsa.tools.common.eclipse.util.sample.SampleRegistry;
import ncsa.tools.common.exceptions.ResourceRetrievalException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The library under a running Eclipse platform: boots Equinox with every bundle on the test class
 * path, the library (target/classes) and the test plug-in (target/test-classes) among them, and
 * calls the library's classes as the framework loads them.
 */
public class EquinoxTest {
    private static final String PLUGIN = "ncsa.tools.common.eclipse.util.tests";
    /**
     * Only the name is kept, because the Class seen here differs from the one the plug-in bundle
     * loads.
     */
    private static final String ITEM = SampleRegistry.Item.class.getName();
    private static Framework framework;
    /**
     * Stays null if no class-path manifest names the library; the tests then fail with a
     * NullPointerException.
     */
    private static Bundle library;
    private static Bundle plugin;

    @BeforeClass
    public static void startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/equinox");
        // Storage is wiped on the first init, so bundles installed by an earlier run do not linger
        // in target/equinox.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports the class path's dom4j packages, so bundles importing them
        // resolve without a dom4j bundle.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.dom4j,org.dom4j.io");
        // Takes the first FrameworkFactory the ServiceLoader finds; next() throws
        // NoSuchElementException when there is none.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        List<Bundle> bundles = new ArrayList<>();
        Enumeration<URL> manifests = EquinoxTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            String name;
            try (InputStream in = url.openStream()) {
                // Plain jars whose manifest lacks the header give null and are skipped below.
                name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
            }
            // org.eclipse.osgi is the framework itself
            if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
                // A jar URL loses its "jar:" prefix and the "!/META-INF/MANIFEST.MF" suffix, so
                // "jar:file:/x/a.jar!/META-INF/MANIFEST.MF" becomes "file:/x/a.jar". A directory
                // root, "file:/p/target/classes/META-INF/MANIFEST.MF", becomes
                // "file:/p/target/classes".
                String location = url.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", "");
                // The reference: prefix makes Equinox use the jar or directory in place rather
                // than copying it into storage.
                bundles.add(framework.getBundleContext().installBundle("reference:" + location));
            }
        }
        // Bundles are started only after all are installed, so each can resolve its imports
        // against any of them.
        for (Bundle bundle : bundles) {
            bundle.start();
            if (bundle.getSymbolicName().equals("ncsa.tools.common.eclipse.util")) {
                library = bundle;
            } else if (bundle.getSymbolicName().equals(PLUGIN)) {
                plugin = bundle;
            }
        }
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        // Waits at most ten seconds for the framework to shut down.
        framework.waitForStop(10000);
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        // A Class target picks that class's public methods for static calls, where invoke ignores
        // the target.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = method.getName().equals(name) && types.length == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                // A null argument never fits, since isInstance(null) is false, and neither does a
                // primitive parameter. The first fitting method in getMethods order is taken.
                fits = types[i].isInstance(args[i]);
            }
            if (fits) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so that assertThrows sees the exception the invoked method itself
                    // threw.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void registryResolvesTagsThroughTheExtensionRegistry() throws Throwable {
        // Loaded through the test bundle, so its superclass comes from the library bundle the
        // plug-in imports.
        Object registry = plugin.loadClass(SampleRegistry.class.getName()).getConstructor().newInstance();
        // Matching by arity means Object.getClass(), which has no parameters, is never chosen
        // here.
        assertEquals(ITEM, call(registry, "getClass", "item"));
        assertEquals(plugin.loadClass(ITEM), call(registry, "getExtensionInstance", "item").getClass());
        // With the platform running, the listing is expected to be this fixed text instead of the
        // map that PlainJvmTest sees.
        assertEquals("NO REGISTRY CREATED -- Eclipse Platform exists", call(registry, "showInstantiated"));
        assertThrows(ClassNotFoundException.class, () -> call(registry, "getClass", "none"));
    }

    @Test
    public void instantiationGoesThroughTheExtensionRegistry() throws Throwable {
        Class<?> utils = library.loadClass(PluginInstantiationUtils.class.getName());
        // The instance is expected to be of the class the plug-in bundle loads, resolved through
        // the point's extensions.
        assertEquals(plugin.loadClass(ITEM), call(utils, "getInstance", ITEM, SampleRegistry.POINT).getClass());
        Throwable unknown = assertThrows(Exception.class,
            () -> call(utils, "getInstance", "java.util.TreeMap", SampleRegistry.POINT));
        assertEquals(UnknownExtensionException.class.getName(), unknown.getClass().getName());
    }

    @Test
    public void resourcesComeFromTheBundleThatTheUriNames() throws Throwable {
        Class<?> utils = library.loadClass(PluginResourceUtils.class.getName());
        // The URI host is the plug-in's symbolic name and the path is inside that bundle.
        URI greeting = URI.create("bundle://" + PLUGIN + "/conf/greeting.txt");
        assertEquals(plugin.getResource("conf/greeting.txt"), call(utils, "getResource", greeting));
        assertEquals(true, call(utils, "exists", greeting));
        assertEquals(true, call(utils, "isBundleResource", greeting));
        assertTrue(((Enumeration<?>) call(utils, "getResources", greeting)).hasMoreElements());
        try (InputStream in = (InputStream) call(utils, "getResourceAsStream", greeting)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertEquals("hello", call(utils, "getResourceAsString", greeting));
        Throwable noHost = assertThrows(Exception.class,
            () -> call(utils, "getResource", URI.create("bundle:///conf/greeting.txt")));
        assertEquals(ResourceRetrievalException.class.getName(), noHost.getClass().getName());
    }
}
