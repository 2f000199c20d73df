/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.jfs.app.xml.binding;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Binds an XML document to an interface whose getters carry {@link XPathLocation}s: a getter returns
 * the string value at its path, or a list of bound interfaces, one for each node at its path.
 */
public class BindingFactory {
    public Object createBinding(Class<?> type, InputStream xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return bind(type, factory.newDocumentBuilder().parse(xml).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to bind " + type.getName(), e);
        }
    }

    static Object bind(final Class<?> type, final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaces(type));
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                XPathLocation location = method.getAnnotation(XPathLocation.class);
                if (location == null) {
                    if (method.getName().equals("toString")) {
                        return type.getSimpleName() + " binding";
                    }
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
                }
                if (List.class.isAssignableFrom(method.getReturnType())) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) method.getGenericReturnType())
                            .getActualTypeArguments()[0];
                    NodeList nodes = (NodeList) xpath.evaluate(location.path(), node, XPathConstants.NODESET);
                    List<Object> result = new ArrayList<Object>();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        result.add(bind(elementType, nodes.item(i)));
                    }
                    return result;
                }
                Node found = (Node) xpath.evaluate(location.path(), node, XPathConstants.NODE);
                return found == null ? null : found.getTextContent().trim();
            }
        });
    }

    private static NamespaceContext namespaces(Class<?> type) {
        final Map<String, String> prefixes = new HashMap<String, String>();
        Namespace single = type.getAnnotation(Namespace.class);
        if (single != null) {
            prefixes.put(single.prefix(), single.uri());
        }
        Namespaces all = type.getAnnotation(Namespaces.class);
        if (all != null) {
            for (Namespace namespace : all.value()) {
                prefixes.put(namespace.prefix(), namespace.uri());
            }
        }
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = prefixes.get(prefix);
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(String uri) {
                for (Map.Entry<String, String> entry : prefixes.entrySet()) {
                    if (entry.getValue().equals(uri)) {
                        return entry.getKey();
                    }
                }
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                List<String> result = new ArrayList<String>();
                String prefix = getPrefix(uri);
                if (prefix != null) {
                    result.add(prefix);
                }
                return result.iterator();
            }
        };
    }
}
