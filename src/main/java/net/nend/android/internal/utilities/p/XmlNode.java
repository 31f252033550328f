/*
 * Wraps one DOM node with helpers that return null rather than throwing, and delegates child
 * selection to XmlNodeQuery, evaluating each expression relative to the wrapped node.
 */
package net.nend.android.internal.utilities.p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {

  private Node node;

  XmlNode(Node node) {
    this.node = node;
  }

  /**
   * getTextContent concatenates all descendant text, so child elements' text is included.
   */
  @Nullable
  public String getText() {
    return node.getTextContent();
  }

  public boolean hasAttributes() {
    return node.hasAttributes();
  }

  @Nullable
  public String selectText(String xpathExpression) {
    XPath xPath = XPathFactory.newInstance().newXPath();
    String result = null;
    try {
      // An invalid expression is swallowed and yields null, the same as no match.
      NodeList nl = (NodeList) xPath.evaluate(xpathExpression, node, XPathConstants.NODESET);
      if (nl.getLength() > 0) {
        // A node-set converted to a string takes the first text child of the first match, or ""
        // when it has none.
        result = xPath.evaluate("./text()", nl.item(0));
      }
    } catch (XPathExpressionException e) {
      // Do nothing.
    }
    return result;
  }

  @Nullable
  public String getAttribute(String name) {
    if (hasAttributes()) {
      Node attribute = node.getAttributes().getNamedItem(name);
      if (attribute != null) {
        return attribute.getNodeValue();
      }
    }
    return null;
  }

  @NonNull
  public List<XmlNode> selectNodes(String xpathExpression) {
    return XmlNodeQuery.selectNodes(xpathExpression, node);
  }
}
