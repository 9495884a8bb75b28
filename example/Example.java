/*
 * A runnable walk-through of the registry helpers. Main builds the shape registry and prints, for
 * each tag, its declared class name and a created instance. It then prints the registry's own
 * listing, an instance created from a class name, and the text of a resource named by a bundle
 * URI.
 */
import java.net.URI;

import ncsa.tools.common.eclipse.util.AbstractExtensionRegistry;
import ncsa.tools.common.eclipse.util.PluginInstantiationUtils;
import ncsa.tools.common.eclipse.util.PluginResourceUtils;

/**
 * Resolves and instantiates the shapes that plugin.xml declares, and reads message.txt, both
 * from the class path.
 */
public class Example extends AbstractExtensionRegistry {

    public static class Circle {
        public String toString() {
            return "a circle";
        }
    }

    public static class Square {
        public String toString() {
            return "a square";
        }
    }

    Example() throws Exception {
        super("example.shapes", Example.class);
    }

    public static void main(String[] args) throws Exception {
        Example shapes = new Example();
        for (String tag : new String[] {"circle", "square"}) {
            System.out.println(tag + " -> " + shapes.getClass(tag) + " -> " + shapes.getExtensionInstance(tag));
        }
        System.out.println(shapes.showInstantiated());
        // The nested class is given in binary form, with a dollar sign, because Example sits in no
        // package.
        System.out.println("by class name: " + PluginInstantiationUtils.getInstance("Example$Square", "example.shapes"));
        System.out.print(PluginResourceUtils.getResourceAsString(new URI("bundle://example/message.txt")));
    }
}
