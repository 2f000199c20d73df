package net.galbenia.ajax.service.internal.parser;

import java.io.IOException;
import java.io.InputStream;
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

/**
 * Builds nested maps from an Atom feed. The root map gets an EntryArray list of entry maps, and
 * leaf element text is stored under the element name in the innermost open map. State lives in the
 * instance, so one instance handles one parse at a time.
 */
public class AtomToJSONParser extends DefaultHandler {
	private static final String NAME = "name";
	private static final String URI = "uri";
	private static final String EMAIL = "email";
	private static final String FEED = "feed";
	private static final String ENTRY = "entry";
	private static final String CONTENT = "content";
	private static final String AUTHOR = "author";
	private static final String CATEGORY = "category";
	private static final String CONTRIBUTOR = "contributor";
	private static final String GENERATOR = "generator";
	private static final String ICON = "icon";
	private static final String ID = "id";
	private static final String LINK = "link";
	private static final String LOGO = "logo";
	private static final String PUBLISHED = "published";
	private static final String RIGHTS = "rights";
	private static final String SOURCE = "source";
	private static final String SUBTITLE = "subtitle";
	private static final String SUMMARY = "summary";
	private static final String TITLE = "title";
	private static final String UPDATED = "updated";
	private static final String ENTRY_ARRAY = "EntryArray";
	private static final String TERM = "term";
	private static final String SCHEME = "scheme";
	private static final String REL = "rel";
	private static final String HREF = "href";
	protected SAXParser saxParser = null;
	protected StringBuffer chars = null;
	// TODO: use generics
	protected Stack<Map> jsonObjectStack = null;

	public AtomToJSONParser() {
		try {
			jsonObjectStack = new Stack();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// A configuration failure is only printed, and saxParser is left null.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param is
	 * @return a Map which corresponds to a JSONObject
	 * @throws SAXException
	 * @throws IOException
	 */
	// TODO: return JSONObject type; convert to JSONObject
	@SuppressWarnings("unchecked")
	public Map parse(InputStream is) throws SAXException, IOException {
		// TODO: jsonObject -> rootJSONObject
		Map jsonObject = new HashMap();
		try {
			// The root map is the bottom of the stack, so feed-level elements write into it.
			jsonObjectStack.clear();
			jsonObjectStack.push(jsonObject);
			saxParser.parse(is, this);
		} finally {
			if (is != null) {
				try {
					// The stream is always closed, even when parsing fails, and a failing close is
					// ignored.
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return jsonObject;
	}

	// TODO: extract to parse helper class
	@Override
	@SuppressWarnings("unchecked")
	public void startElement(String namespaceURI, String localName,
			String elementName, Attributes attrs) throws SAXException {
		// Each start tag gets a new buffer, so any text an element holds before its first child is
		// dropped. Matching below is on the qualified name, so a prefixed tag such as atom:entry
		// matches none of the branches.
		chars = new StringBuffer();
		if (elementName.equals(FEED)) {
			Map feed = jsonObjectStack.peek();
			feed.put(ENTRY_ARRAY, new ArrayList());
		} else if (elementName.equals(ENTRY)) {
			Map entry = new HashMap();
			Map feed = jsonObjectStack.peek();
			// An entry outside a feed is not added to any list. It is still pushed so its children
			// have a target, but it is left out of the result.
			List entryArray = (List) feed.get(ENTRY_ARRAY);
			if (entryArray != null) {
				entryArray.add(entry);
			}
			jsonObjectStack.push(entry);
		} else if (elementName.equals(CONTENT) || elementName.equals(NAME)
				|| elementName.equals(URI) || elementName.equals(EMAIL)) {
			// noop
		} else if (elementName.equals(AUTHOR) || elementName.equals(CONTRIBUTOR)
				|| elementName.equals(SOURCE)) { // from Entry
			Map author = new HashMap();
			Map entry = (Map) jsonObjectStack.peek();
			// A later author replaces an earlier one, so only the last author of an entry is kept.
			// The same holds for contributor and source.
			entry.put(elementName, author);
			jsonObjectStack.push(author);
		} else if (elementName.equals(CATEGORY)) { // from Entry
			Map category = new HashMap();
			String term = attrs.getValue(TERM);
			if (term != null) {
				category.put(TERM, term);
			}
			String scheme = attrs.getValue(SCHEME);
			if (scheme != null) {
				category.put(SCHEME, scheme);
			}
			Map entry = (Map) jsonObjectStack.peek();
			// Likewise, only the last category of an entry is kept.
			entry.put(CATEGORY, category);
		} else if (elementName.equals(GENERATOR) || elementName.equals(ICON)
				|| elementName.equals(ID)) {
			// Do not do anything with ID tag
		} else if (elementName.equals(LINK)) {
			Map link = new HashMap();
			String rel = attrs.getValue(REL);
			if (rel != null) {
				link.put(REL, rel);
			}
			String href = attrs.getValue(HREF);
			if (href != null) {
				link.put(HREF, href);
			}
			Map current = jsonObjectStack.peek();
			// The link goes into whichever map is open: the root for a feed link, or else the
			// entry or author. Only the last link per map survives.
			current.put(LINK, link);
		} else if (elementName.equals(LOGO) || elementName.equals(PUBLISHED)
				|| elementName.equals(RIGHTS)
				|| elementName.equals(SUBTITLE) || elementName.equals(SUMMARY)
				|| elementName.equals(TITLE)) {
			// skip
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
		if (elementName.equals(FEED)) {
			// do nothing
		} else if (elementName.equals(ENTRY)) {
			// Entry, author, contributor and source are the only elements that push a map, so
			// popping only at their end tags keeps the stack balanced.
			jsonObjectStack.pop();
		} else if (elementName.equals(CONTENT)) {
			Map current = jsonObjectStack.peek();
			// The stored text is the buffer of the innermost element, and it holds the full text
			// only for elements without child elements; content with child elements is empty.
			current.put(CONTENT, chars == null ? "" : chars.toString());
		} else if (elementName.equals(NAME)) {
			Map current = jsonObjectStack.peek();
			current.put(NAME, chars.toString());
		} else if (elementName.equals(URI)) {
			Map current = jsonObjectStack.peek();
			current.put(URI, chars.toString());
		} else if (elementName.equals(EMAIL)) {
			Map current = jsonObjectStack.peek();
			current.put(EMAIL, chars.toString());
		} else if (elementName.equals(AUTHOR)) {
			jsonObjectStack.pop();
		} else if (elementName.equals(CATEGORY)) {
			// do nothing. Category is already set as startElement
		} else if (elementName.equals(CONTRIBUTOR)) { // source
			jsonObjectStack.pop();
		} else if (elementName.equals(GENERATOR)) { // source
			Map current = jsonObjectStack.peek();
			current.put(GENERATOR, chars.toString());
		} else if (elementName.equals(ICON)) { // source
			Map current = jsonObjectStack.peek();
			current.put(ICON, chars.toString());
		} else if (elementName.equals(ID)) { // source
			Map current = jsonObjectStack.peek();
			current.put(ID, chars.toString());
		} else if (elementName.equals(LINK)) {
			// do nothing. Link is already set as startElement
		} else if (elementName.equals(LOGO)) { // source
			Map current = jsonObjectStack.peek();
			current.put(LOGO, chars.toString());
		} else if (elementName.equals(PUBLISHED)) { // from Entry, source
			Map current = jsonObjectStack.peek();
			current.put(PUBLISHED, chars.toString());
		} else if (elementName.equals(RIGHTS)) { // from Entry, source
			Map current = jsonObjectStack.peek();
			current.put(RIGHTS, chars.toString());
		} else if (elementName.equals(SOURCE)) {
			jsonObjectStack.pop();
		} else if (elementName.equals(SUBTITLE)) {
			Map current = jsonObjectStack.peek();
			current.put(SUBTITLE, chars.toString());
		} else if (elementName.equals(SUMMARY)) {
			Map current = jsonObjectStack.peek();
			current.put(SUMMARY, chars.toString());
		} else if (elementName.equals(TITLE)) {
			Map current = jsonObjectStack.peek();
			current.put(TITLE, chars.toString());
		} else if (elementName.equals(UPDATED)) {
			Map current = jsonObjectStack.peek();
			current.put(UPDATED, chars.toString());
		}
		// Clearing the buffer makes characters() drop text that follows a child's end tag until
		// the next start tag.
		chars = null;
	}
}
