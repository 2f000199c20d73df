/*
 * Rebuilds an XML DOM document from the nested maps that XMLToJSONParser produces. parse creates
 * an empty document and hands it to parseJSON as the first parent. Each map then becomes one
 * element named by its "elementName" entry: its "value" string becomes a text node, its other
 * strings become attributes, and nested maps or lists of maps are converted recursively as child
 * elements.
 */
package net.galbenia.ajax.service.internal.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class JSONToXMLParser {
	private static final String VALUE = "value";
	private static final String ELEMENT_NAME = "elementName";

	@SuppressWarnings("unchecked")
	public static Document parse(Map json) {
		Document document = null;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			parseJSON(json, document, document);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Null when no document builder could be configured.
		return document;
	}

	/**
	 * 
	 * @param json
	 * @param document
	 * @param parent.
	 *            Parent node. Can be a document object
	 */
	@SuppressWarnings("unchecked")
	private static void parseJSON(Map json, Document document, Node parent) {
		String elementName = (String) json.get(ELEMENT_NAME);
		Element element = document.createElement(elementName);
		parent.appendChild(element);

		// Children and attributes follow the map's iteration order, which for the HashMaps built
		// by XMLToJSONParser is not the order of the source document.
		Iterator itr = json.keySet().iterator();
		while (itr.hasNext()) {
			String name = (String) itr.next();
			Object o = json.get(name);
			Class clazz = o.getClass();
			if (String.class == clazz) {
				String value = (String) o;
				if (name.equals(VALUE)) {
					Text text = document.createTextNode(value);
					element.appendChild(text);
				} else if (!name.equals(ELEMENT_NAME)) {
					element.setAttribute(name, value);
				}
			} else if (Boolean.class == clazz) {
				continue;
			} else if (Map.class.isAssignableFrom(clazz)) {
				Map child = (Map) o;
				parseJSON(child, document, element);
			} else if (List.class.isAssignableFrom(clazz)) {
				List array = (List) o;
				Iterator itr2 = array.iterator();
				while (itr2.hasNext()) {
					Map child = (Map) itr2.next();
					parseJSON(child, document, element);
				}
			} else {
				continue;
			}
		}
	}

}
