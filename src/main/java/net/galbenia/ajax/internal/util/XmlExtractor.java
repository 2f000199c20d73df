package net.galbenia.ajax.internal.util;

import java.net.URI;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads one value at an XPath relative to a node; null when nothing matches. */
public abstract class XmlExtractor<T> {
	private final XPathExpression expression;

	XmlExtractor(String xpath, XmlNamespaceContext namespaces) {
		XPath compiler = XPathFactory.newInstance().newXPath();
		compiler.setNamespaceContext(namespaces);
		try {
			expression = compiler.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(xpath, e);
		}
	}

	public T extract(Node node) {
		try {
			Node found = (Node) expression.evaluate(node, XPathConstants.NODE);
			return found == null ? null : convert(found);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(e);
		}
	}

	abstract T convert(Node found);

	private static String text(Node found) {
		String text = found.getTextContent();
		return text == null ? null : text.trim();
	}

	public static XmlExtractor<String> stringExtractor(String xpath, XmlNamespaceContext namespaces) {
		return new XmlExtractor<String>(xpath, namespaces) {
			String convert(Node found) {
				return text(found);
			}
		};
	}

	/** A URI, or null when the text is not one. */
	public static XmlExtractor<URI> uriExtractor(String xpath, XmlNamespaceContext namespaces) {
		return new XmlExtractor<URI>(xpath, namespaces) {
			URI convert(Node found) {
				try {
					return URI.create(text(found));
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		};
	}

	/** The element found; null when the match is not an element. */
	public static XmlExtractor<Element> nodeExtractor(String xpath, XmlNamespaceContext namespaces) {
		return new XmlExtractor<Element>(xpath, namespaces) {
			Element convert(Node found) {
				return found instanceof Element ? (Element) found : null;
			}
		};
	}

	/** An integer, or null when the text is not one. */
	public static XmlExtractor<Integer> integerExtractor(String xpath, XmlNamespaceContext namespaces) {
		return new XmlExtractor<Integer>(xpath, namespaces) {
			Integer convert(Node found) {
				try {
					return Integer.valueOf(text(found));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		};
	}
}
