/*
 * Parses an XML string into a DOM Document once, inside the constructor, and records the kind of
 * exception caught instead of throwing. Callers check getParseStatus, then run XPath queries
 * through query, which hands the stored document to XmlNodeQuery.
 */
package net.nend.android.internal.utilities.p;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDocument {

  private Document document;
  /**
   * Stays NONE unless parse catches an exception; after a failure the document field is null.
   */
  private ParseStatus parseStatus = ParseStatus.NONE;

  public XmlDocument(String xml) {
    this.document = parse(xml);
  }

  private Document parse(String xml) {
    Document document = null;
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Coalescing turns CDATA sections into text merged with neighbouring text, so a URL wrapped in
    // CDATA reads back as one text node.
    dbFactory.setCoalescing(true);
    try {
      // Reject DOCTYPE declarations so external entities are never resolved.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // The parser does not support this feature.
    }
    try {
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));
      document = dBuilder.parse(is);
    } catch (ParserConfigurationException e) {
      parseStatus = ParseStatus.PARSE_CONFIGURATION_EXCEPTION;
    } catch (SAXException e) {
      parseStatus = ParseStatus.SAX_EXCEPTION;
    } catch (IOException e) {
      parseStatus = ParseStatus.IO_EXCEPTION;
    }
    return document;
  }

  /**
   * Passes the stored document as is, including null after a failed parse.
   */
  @NonNull
  public List<XmlNode> query(String xpath) {
    return XmlNodeQuery.selectNodes(xpath, document);
  }

  public ParseStatus getParseStatus() {
    return parseStatus;
  }
}
