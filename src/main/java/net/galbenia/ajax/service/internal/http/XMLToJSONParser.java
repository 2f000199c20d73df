package net.galbenia.ajax.service.internal.http;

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

/**
 * SAX handler that turns an XML document into nested maps and serializes the root map as JSON.
 * Each element becomes a map holding "elementName", its attributes keyed by qualified name,
 * "value" for its text, and one list per child element name. For example, <a
 * x="1"><b>t</b><b/></a> gives {elementName:a, x:1, b:[{elementName:b, value:t},
 * {elementName:b}]}. Parse state lives in instance fields.
 */
public class XMLToJSONParser 
extends DefaultHandler
{
  private static final String VALUE = "value";
  private static final String ELEMENT_NAME = "elementName";
  protected SAXParser saxParser = null;
  protected StringBuffer chars = null;
  
  protected Map current = null;
  protected Stack<Map> stack = null;
  
  public XMLToJSONParser()
  {
    try
    {
      stack = new Stack<Map>();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities or DTDs from the parsed content
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      saxParser = factory.newSAXParser();
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   *  Parses the input stream as XML and returns the data as a JSON string.
   *  @param is the input stream
   *  @return the JSON string
   *  @throws SAXException if the underlying XML parser does
   *  @throws IOException if the underlying XML parser does
   */
  public String parse(InputStream is) 
    throws SAXException, IOException
  {
    try
    {
      saxParser.parse(is, this);
    }
    finally
    {
      // The stream is closed even when parsing fails; an error on close is ignored.
      if (is != null){
        try
        {
          is.close();
        }
        catch (IOException e) { }
      }
    }
    // After the parse, current holds the root element's map, because the root's endElement finds
    // an empty stack and does not pop.
    StringWriter sw = new StringWriter();
    JSONSerializer.serialize(sw, current, true);
    return sw.toString();
  }
  
  /**
   *  Handler for a startElement SAX command, creates new maps
   *  @param namespaceURI the namespace URI
   *  @param localName the local name
   *  @param elementName the name of the element
   *  @param attrs the list of attributes for the element, added to the map
   *  @throws SAXException if the underlying XML parser does
   */
  @Override
  public void startElement(String namespaceURI, String localName, String elementName, Attributes attrs) 
    throws SAXException 
  {
    // Starting a new buffer here drops any text the parent had before this child.
    chars = new StringBuffer();
    
    // save the current context on the stack and start a new one
    if (current != null) stack.push(current);
    current = new HashMap();
    current.put(ELEMENT_NAME, elementName);
    
    // for each attribute, add it to the map
    for (int i = 0; i < attrs.getLength(); i++)
    {
      String name = attrs.getQName(i);
      String value = attrs.getValue(i);
      current.put(name, value);
    }     
  }
  
  /**
   *  Handler for a character SAX command, appends to buffer
   *  @param ch the character array
   *  @param start the starting position in the character array
   *  @param length the length of the data in the characters array to use
   *  @throws SAXException if the underlying XML parser does
   */
  @Override
  public void characters(char[] ch, int start, int length)
       throws SAXException 
  {
    // append the characters to the buffer
    for (int i = 0; i < length; i++){ 
      // chars is null between an end tag and the next start tag, so text that follows a child
      // element is dropped.
      if (chars != null) {
        chars.append(ch[start + i]);
      }
    } 
    
  }
  
  /**
   *  Handler for an endElement SAX command, adds the current map to the parent's list for that element name
   *  @param namespaceURI the namespace URI
   *  @param localName the local name
   *  @param elementName the name of the element 
   */
  @Override
  public void endElement(String namespaceURI, String localName, String elementName) 
  {
    // add the current map to the parent's list for this element name, creating the list if needed
    if (stack.size() > 0)
    {
      // The parent is the map below current on the stack. The root element has no parent and is
      // added to no list.
      Map parent = stack.peek();
      List array = (List)parent.get(elementName);
      if (array == null)
      {
        array = new ArrayList();
        parent.put(elementName, array);
      }
      array.add(current);
    }
        
    // store the character data
    if (chars != null && chars.length() > 0){     
      // Only non-empty text is stored; whitespace-only text counts as non-empty.
      current.put(VALUE, chars.toString());
    }
    
    // pop the parent as the current map 
    if (stack.size() > 0){
      current = stack.pop();
    }
    
    chars = null;
  }
  
}
