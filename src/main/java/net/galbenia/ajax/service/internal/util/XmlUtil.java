/*
 * Builds namespace-aware DOM parsers with external entities and external DTD loading turned off.
 * It uses them to parse streams or readers, to make empty documents and to serialize documents
 * back to text.
 */
package net.galbenia.ajax.service.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Namespace-aware parsing and writing of XML documents. External entities and DTDs are not loaded.
 */
public class XmlUtil {

	/**
	 * A fresh factory and builder are made for each call, so no parser is shared between callers;
	 * setFeature throws ParserConfigurationException when the underlying parser does not know one
	 * of these features.
	 */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	public static Document parse(InputStream input) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(input);
	}

	public static Document parse(Reader input) throws ParserConfigurationException, SAXException, IOException {
		// The reader already yields characters, so the document's encoding declaration plays no
		// part in decoding.
		return newBuilder().parse(new InputSource(input));
	}

	public static Document getNewXMLDoc() throws ParserConfigurationException {
		return newBuilder().newDocument();
	}

	public static String xmlDocToString(Document doc) throws TransformerException {
		StringWriter result = new StringWriter();
		// An identity transform with the default output properties writes the whole document into
		// the string.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(result));
		return result.toString();
	}
}
