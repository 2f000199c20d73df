/*
 * Converts any XML document to a JSON string through an intermediate tree of maps. At each start
 * tag the open element's map is pushed on the stack, and a fresh map holding the tag name and
 * attributes becomes current. At each end tag that map is appended to a list in its parent keyed
 * by the tag name, gets its text as "value", and the parent is popped back. Because current, stack
 * and chars are shared fields, one instance handles one stream at a time. For <a
 * x="1"><b>hi</b><b/></a> the result is {elementName:a, x:1, b:[{elementName:b, value:hi},
 * {elementName:b}]}.
 */
package net.galbenia.ajax.service.internal.parser;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLToJSONParser extends DefaultHandler {
	private static final String VALUE = "value";
	private static final String ELEMENT_NAME = "elementName";

	protected SAXParser saxParser = null;
	protected StringBuffer chars = null;
	protected Map current = null; // a JSONObject
	protected Stack<Map> stack = null;

	public XMLToJSONParser() {
		try {
			stack = new Stack<Map>();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param is
	 * @return string which is a serialized object string
	 * @throws SAXException
	 * @throws IOException
	 */
	public String parse(InputStream is) throws SAXException, IOException {
		try {
			current = null;
			stack.clear();
			saxParser.parse(is, this);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		StringWriter sw = new StringWriter();
		JSONSerializer.serialize(sw, current, true);
		return sw.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void startElement(String namespaceURI, String localName,
			String elementName, Attributes attrs) throws SAXException {
		// A fresh buffer per start tag means text written before a child element is lost, so only
		// leaf elements get a value.
		chars = new StringBuffer();
		// Only the root element finds current null, so it is never pushed and is what remains in
		// current for serialization.
		if (current == null) {
			// don't need to push
		} else {
			stack.push(current);
		}

		// TODO: handle the info from namespace and localName???
		current = new HashMap();
		current.put(ELEMENT_NAME, elementName);

		// TODO: handle value??? when encounters children

		// Add attributes as entries
		for (int i = 0; i < attrs.getLength(); ++i) {
			String name = attrs.getQName(i);
			String value = attrs.getValue(i);
			current.put(name, value);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		for (int i = 0; i < length; ++i) {
			if (null != chars) {
				chars.append(ch[start + i]);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String namespaceURI, String localName,
			String elementName) {
		if (stack.size() <= 0) {
		} else {
			Map parent = stack.peek();
			List array = (List) parent.get(elementName);
			if (array == null) {
				array = new ArrayList();
				parent.put(elementName, array);
			}
			array.add(current);
		}

		if ((chars != null) && (chars.length() > 0)) {
			current.put(VALUE, chars.toString());
		}

		if (stack.size() <= 0) {
		} else {
			current = stack.pop();
		}

		// Text after a child's closing tag is not collected until the next start tag.
		chars = null;
	}
}
