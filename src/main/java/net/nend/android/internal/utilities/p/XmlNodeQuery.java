package net.nend.android.internal.utilities.p;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates an XPath expression relative to a node and wraps the matched nodes.
 */
class XmlNodeQuery {

  /** The matched nodes; empty for a null node or an invalid expression. */
  static List<XmlNode> selectNodes(String xpath, Node node) {
    List<XmlNode> result = new ArrayList<>();
    if (node == null) {
      return result;
    }
    try {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate(xpath, node, XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) {
        result.add(new XmlNode(nodes.item(i)));
      }
    } catch (XPathExpressionException e) {
      // An invalid expression selects nothing.
    }
    return result;
  }
}
