// Stand-in for the product's XML reader: parses a file with the JDK's DOM parser.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDataReader {

    private final Element root;

    public XMLDataReader(String fileName, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
    }

    /** Every child node of the root element, text nodes included. */
    public Vector<XMLNode> getRootChildNodes() {
        Vector<XMLNode> nodes = new Vector<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            nodes.add(new XMLNode(children.item(i)));
        }
        return nodes;
    }
}
