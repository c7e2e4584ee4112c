// Stand-in for the client library's MaynstallElements (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the DOM elements of action requests and responses.
 */
public class MaynstallElements {

	private MaynstallElements() {
	}

	/**
	 * Creates a child element with the given name and appends it to the parent.
	 */
	public static Element createElement(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Sets the text content of the element.
	 */
	public static void encodeText(Element element, String text) {
		element.setTextContent(text);
	}

	/**
	 * Returns the text content of the element.
	 */
	public static String extractText(Element element) {
		return element.getTextContent();
	}

	/**
	 * Returns the direct child elements of the parent that have the given name, in document order.
	 */
	public static Collection<Element> findChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
