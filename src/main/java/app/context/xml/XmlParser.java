package app.context.xml;

import com.bravovio.fastxml.annotations.XMLField;
import com.bravovio.fastxml.annotations.XMLProperty;
import com.bravovio.fastxml.annotations.XMLType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fills the public fields of an XMLType class from an XML document.
 *
 * <p>Names are paths of element names below the element the object is read from (the document
 * root for the top object), split by the type's separator ('#' by default). An XMLField reads the
 * text of the elements at its path, or of the element itself when it has no name. An XMLProperty
 * reads an attribute: the last segment of its path is the attribute name, the segments before it
 * lead to the element. An array field takes every match, any other field the first one; a field
 * whose type is an XMLType class is read from the matching element. Fields with no match keep
 * their value.
 */
public class XmlParser {

    /**
     * Null when the text is not well-formed XML or the class can't be created.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromXml(String xml, Class<T> type) {
        if (xml == null || type == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
            Element root = document.getDocumentElement();
            return root != null ? (T) read(root, type) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object read(Element element, Class<?> type) throws Exception {
        Object object = type.newInstance();
        XMLType xmlType = type.getAnnotation(XMLType.class);
        String separator = xmlType != null && xmlType.separator().length() > 0 ? xmlType.separator() : "#";
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            XMLField xmlField = field.getAnnotation(XMLField.class);
            XMLProperty xmlProperty = field.getAnnotation(XMLProperty.class);
            if (xmlField != null) {
                List<Element> matches = find(element, split(xmlField.name(), separator));
                assign(object, field, new ArrayList<Object>(matches));
            } else if (xmlProperty != null) {
                String[] path = split(xmlProperty.name(), separator);
                if (path.length == 0) {
                    continue;
                }
                String attribute = path[path.length - 1];
                String[] elementPath = new String[path.length - 1];
                System.arraycopy(path, 0, elementPath, 0, elementPath.length);
                ArrayList<Object> values = new ArrayList<Object>();
                for (Element match : find(element, elementPath)) {
                    if (match.hasAttribute(attribute)) {
                        values.add(match.getAttribute(attribute));
                    }
                }
                assign(object, field, values);
            }
        }
        return object;
    }

    private static String[] split(String name, String separator) {
        if (name == null || name.length() == 0) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = name.indexOf(separator, start)) >= 0) {
            parts.add(name.substring(start, index));
            start = index + separator.length();
        }
        parts.add(name.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * The elements reached from element by the path of child names, in document order.
     */
    private static List<Element> find(Element element, String[] path) {
        List<Element> current = Collections.singletonList(element);
        for (String name : path) {
            ArrayList<Element> next = new ArrayList<Element>();
            for (Element parent : current) {
                for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                        next.add((Element) child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * values holds Elements (XMLField) or attribute Strings (XMLProperty).
     */
    private static void assign(Object object, Field field, List<Object> values) throws Exception {
        if (values.isEmpty()) {
            return;
        }
        Class<?> fieldType = field.getType();
        if (fieldType.isArray()) {
            Class<?> component = fieldType.getComponentType();
            ArrayList<Object> converted = new ArrayList<Object>();
            for (Object value : values) {
                Object item = convert(value, component);
                if (item != null) {
                    converted.add(item);
                }
            }
            Object array = Array.newInstance(component, converted.size());
            for (int i = 0; i < converted.size(); i++) {
                Array.set(array, i, converted.get(i));
            }
            field.set(object, array);
        } else {
            Object item = convert(values.get(0), fieldType);
            if (item != null) {
                field.set(object, item);
            }
        }
    }

    /**
     * Null when the value does not convert (a number that does not parse, an unknown type).
     */
    private static Object convert(Object value, Class<?> type) throws Exception {
        if (value instanceof Element && type.isAnnotationPresent(XMLType.class)) {
            return read((Element) value, type);
        }
        String text = value instanceof Element ? ((Element) value).getTextContent() : (String) value;
        text = text != null ? text.trim() : "";
        try {
            if (type == String.class) {
                return text;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(text);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
