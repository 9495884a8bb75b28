package ncsa.tools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * dom4j helpers: parsing a stream, and printing a map.
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Parses the stream, which is closed afterwards, and returns its root element.
     */
    public static Element dom4jElementFromStream(InputStream stream) throws DocumentException, IOException {
        try (InputStream in = stream) {
            return new SAXReader().read(in).getRootElement();
        }
    }

    /**
     * Pretty prints the map as one entry element per key; a Class value is given by its name.
     */
    public static String asXML(Map<?, ?> map) throws IOException {
        Element root = DocumentHelper.createElement("map");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            root.addElement("entry")
                .addAttribute("key", String.valueOf(entry.getKey()))
                .addAttribute("value", value instanceof Class ? ((Class<?>) value).getName() : String.valueOf(value));
        }
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw, OutputFormat.createPrettyPrint());
        writer.write(root);
        writer.flush();
        return sw.toString().trim();
    }
}
