// Stand-in for the product's XML node: wraps a DOM node (getNodeType is the DOM node type).
package com.adventnet.nms.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLNode {

    private final Node node;

    public XMLNode(Node node) {
        this.node = node;
    }

    public int getNodeType() {
        return node.getNodeType();
    }

    public String getNodeName() {
        return node.getNodeName();
    }

    /** The attribute's value, or null where the element has no such attribute. */
    public Object getAttribute(String name) {
        return ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
    }
}
