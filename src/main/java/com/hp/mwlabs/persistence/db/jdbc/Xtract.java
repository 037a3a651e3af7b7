/*
 * Walks a DOM tree with slash-separated paths whose segments may carry a zero-based occurrence
 * index in brackets, a ".." step to the parent, or a final ".name" that selects an attribute.
 * getStringValue and getNodeList resolve their paths through getNode. getPath goes the other way
 * and builds a path from a node, counting earlier siblings with the same name so that the index
 * matches getNode's lookup. main parses test.xml from the working directory and prints the node
 * that a path given on the command line resolves to, optionally starting from a base path.
 */
package com.hp.mwlabs.persistence.db.jdbc;

import java.io.File;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xtract {

    /**
     * Returns null when the path resolves to nothing; otherwise it returns the DOM node value,
     * which for an element is null and for an attribute is its text.
     */
    public static String getStringValue(Node root, String path) {

        Node node = getNode(root, path);

        if (node == null)

            return null;

        else
            return node.getNodeValue();
    }
    // Path segments are separated by '/', may carry an occurrence index "[n]",
    // ".." moves to the parent, and a trailing ".attr" selects an attribute.
    public static Node getNode(Node root, String path) {

        if (path == null || root == null) {
            throw new IllegalArgumentException("Either the root node or the path is null");
        }

        boolean found = false;

        Node node = root;

        Node childNode = null;

        NodeList childNodes = null;

        String attribute = null;

        StringTokenizer nodeNames = new StringTokenizer(path, "/");

        int i;

        int j;

        int start;

        int end;

        int occurance;

        String nodeName;

        int numChildNodes = 0;

        // Tokens are the non-empty runs between slashes, so "", "/" or "a//b" give 0, 0 and 2
        // segments.
        int numNodeNames = nodeNames.countTokens();

        // A path with no segments contains only slashes and so has no '.', which leaves the root
        // itself as the result.
        if (numNodeNames < 1) {

            int dotIndex = path.indexOf('.');

            if (dotIndex < 0) {
                return root;
            }

            node = root;

            nodeName = path.substring(0, dotIndex);

            attribute = path.substring(dotIndex + 1);

        }

        for (i = 0; i < numNodeNames; i++) {

            found = false;

            childNodes = node.getChildNodes();
            // Checked before the segment is read, so even a ".." step from a node without children
            // ends the walk with null.
            if (childNodes == null || (numChildNodes = childNodes.getLength()) < 1) {
                return null;
            }

            nodeName = nodeNames.nextToken().trim();
            if (nodeName.equals("..")) {
                node = node.getParentNode();
                continue;
            }

            attribute = null;

            // Only the last segment may name an attribute; "item[1].id" splits into element part
            // "item[1]" and attribute "id".
            if (i == numNodeNames - 1 && (start = nodeName.indexOf('.')) != -1) {
                attribute = nodeName.substring(start + 1);
                nodeName = nodeName.substring(0, start);
            }

            occurance = 0;

            // "item[1]" selects the second child named item, and an index that is not a number,
            // such as "*", falls back to 0.
            if ((start = nodeName.indexOf('[')) != -1 && (end = nodeName.indexOf(']')) != -1 && start + 1 < end) {
                try {
                    occurance = Integer.parseInt(nodeName.substring(start + 1, end));
                } catch (NumberFormatException e) {
                    occurance = 0;
                }

                nodeName = nodeName.substring(0, start);
            }

            int occuranceCounter = 0;

            for (j = 0; j < numChildNodes; j++) {
                if ((childNode = childNodes.item(j)) == null || childNode.getNodeType() == Node.DOCUMENT_TYPE_NODE
                        || !childNode.getNodeName().equals(nodeName)) {
                    continue;
                }
                if (occurance == occuranceCounter) {
                    node = childNode;
                    found = true;
                    break;
                }
                occuranceCounter++;
            }

            // If the last segment names an attribute and no child element matches, the walk stays
            // on the current node and the attribute is looked up there.
            if (found == false && attribute == null) {
                return null;
            }
        }

        if (attribute != null) {
            NamedNodeMap map = node.getAttributes();

            int size;

            if (map == null || (size = map.getLength()) < 1) {
                return null;
            }

            for (i = 0; i < size; i++) {
                // The attribute map is searched by name, and the matching attribute node itself is
                // returned as the result.
                if ((node = map.item(i)) != null && node.getNodeName().equals(attribute)) {
                    return node;
                }
            }

            return null;
        }

        return node;
    }
    // A last segment of the form "name[*]" returns all descendant elements with that name.
    public static NodeList getNodeList(Node root, String path) {

        if (path == null) {
            return null;
        }

        Node node = null;

        boolean matchElements = false;

        String elementName = null;

        int rbracket = -1;

        int lbracket = -1;

        // Detects a final "[*]": for "a/b/c[*]" the name is "c" and the base is "a/b", for "c[*]"
        // or "/c[*]" the base is "", which resolves to root.
        if ((rbracket = path.lastIndexOf(']')) > 2 && (lbracket = path.lastIndexOf('[')) < rbracket) {
            String occ = (path.substring(lbracket + 1, rbracket)).trim();
            if (occ.startsWith("*")) {
                if ((rbracket = path.lastIndexOf('/')) < 0) {
                    rbracket = 0;
                }

                matchElements = true;

                if (rbracket != 0 || path.charAt(0) == '/') {
                    rbracket++;
                }

                elementName = path.substring(rbracket, lbracket);

                if (rbracket > 0) {
                    rbracket--;
                }

                node = getNode(root, path.substring(0, rbracket));
            }
        }


        // If the base path finds nothing, the full path is tried, with "*" read as occurrence 0,
        // and the tag search still runs beneath that element.
        if (node == null)
            node = getNode(root, path);

        if (node == null) {
            return null;
        }
        if (matchElements) {
            // getElementsByTagName matches descendants at any depth, and a base that is not an
            // Element, such as the Document, gives null.
            if (node instanceof Element) {
                Element element = (Element) node;
                return element.getElementsByTagName(elementName);
            }
            return null;
        } else {
            // Without "[*]" the direct children of the resolved node are returned, text nodes
            // included.
            return (node.getChildNodes());
        }
    }
    public static String getPath(Node node) {

        if (node == null) {
            return null;
        }

        Node parent = node;

        String attribute = null;

        NodeList siblings = null;

        String path = "";

        String delim = "";

        String name;

        int occurance;

        // An attribute has no parent in the DOM, so the path is built from its owning element and
        // an unowned attribute yields null.
        if (node instanceof Attr) {
            attribute = parent.getNodeName();
            parent = ((Attr) node).getOwnerElement();
        }
        if (parent == null) {
            return null;
        }
        do {
            name = parent.getNodeName();
            if (name.equals("#document")) {
                break;
            }
            occurance = 0;
            Node sibling = parent;
            // Counts earlier siblings with the same name, so the third <item> under <root> becomes
            // "item[2]", as getNode expects.
            while ((sibling = sibling.getPreviousSibling()) != null) {
                if (sibling.getNodeName().equals(name) && sibling.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                    occurance++;
                }
            }
            if (path.length() > 0) {
                delim = "/";
            }
            // For an attribute id on that element the result is "root/item[2].id"; the loop stops
            // at the document node, so the path starts at the top element.
            if (occurance > 0) {
                if (attribute != null) {
                    path = name + '[' + occurance + "]." + attribute + delim + path;
                } else {
                    path = name + '[' + occurance + ']' + delim + path;
                }
            } else if (attribute != null) {
                path = name + '.' + attribute + delim + path;
            } else {
                path = name + delim + path;
            }
            // the attribute belongs to the innermost element only
            attribute = null;
        } while ((parent = parent.getParentNode()) != null);
        return path;
    }
    public static void main(String[] args) {

        Node root;

        Node node;

        if (args.length < 1) {
            System.out.println("Usage:\n\tjava classname Xtract_path [xtract_path_to_root]");
            return;
        }

        // The input file name is fixed, and the first argument is resolved either from the
        // document or from the node found by the second argument.
        String fileName = "test.xml";

        File file = new File(fileName);

        Document document;
        if (file.isFile() && file.exists()) {
            try {
                DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                if ((document = parser.parse(file)) == null) {
                    System.out.println("ERROR: Couldn't parse: " + fileName);
                    return;
                }
            } catch (Exception e) {
                System.out.println("ERROR: Couldn't parse: " + fileName);
                return;
            }
        }else {
            System.out.println("ERROR: Couldn't load: " + fileName);
            return;
        }
        root = document;

        if (args.length >= 2) {
            // If this base path resolves to nothing, root becomes null and the next getNode call
            // throws IllegalArgumentException.
            root = getNode(document, args[1]);
        }

        node = getNode(root, args[0]);

        System.out.println("Root node " + root + ", name = " + (root == null ? "null" : root.getNodeName()));

        System.out.println("Got node " + node + ", name = " + (node == null ? "null" : node.getNodeName()));

        return;
    }
}
