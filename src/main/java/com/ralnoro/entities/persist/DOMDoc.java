package com.ralnoro.entities.persist;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one DOM document: starts or parses it with the JDK parser and writes it back as text.
 * Callers escape attribute values and text themselves before they set them, so the writer
 * writes them as they stand.
 */
public class DOMDoc {
	private Document document;

	public void newDocument(boolean namespaceAware) {
		document = newBuilder(namespaceAware).newDocument();
	}

	/**
	 * @return false where the text does not parse.
	 */
	public boolean loadDocument(InputStream in, boolean namespaceAware) {
		return loadDocument(new InputSource(in), namespaceAware);
	}

	/**
	 * @return false where the text does not parse.
	 */
	public boolean loadDocument(Reader in, boolean namespaceAware) {
		return loadDocument(new InputSource(in), namespaceAware);
	}

	private boolean loadDocument(InputSource source, boolean namespaceAware) {
		try {
			DocumentBuilder builder = newBuilder(namespaceAware);
			// report malformed text through the result, not on the console
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(source);
		}
		catch (SAXException e) {
			return false;
		}
		catch (IOException e) {
			return false;
		}
		dropIndentation(document.getDocumentElement());
		return true;
	}

	private static DocumentBuilder newBuilder(boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			return factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new DOMDOCException(e.getMessage());
		}
	}

	/**
	 * Removes the whitespace-only text nodes that stand beside other nodes, so that an indented
	 * document reads like an unindented one. A text node that is an element's only child stays.
	 */
	private static void dropIndentation(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0
					&& (next != null || child.getPreviousSibling() != null)) {
				node.removeChild(child);
			}
			else {
				dropIndentation(child);
			}
			child = next;
		}
	}

	public Element createElement(String name) {
		return document.createElement(name);
	}

	public Attr createAttribute(String name) {
		return document.createAttribute(name);
	}

	public Text createTextNode(String data) {
		return document.createTextNode(data);
	}

	public DocumentFragment createDocumentFragment() {
		return document.createDocumentFragment();
	}

	public Node importNode(Node node, boolean deep) {
		return document.importNode(node, deep);
	}

	public Node appendChild(Node node) {
		return document.appendChild(node);
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	/**
	 * Writes the document indented.
	 */
	public void writeDocument(Writer writer, boolean declaration) {
		writeDocument(writer, declaration, true);
	}

	/**
	 * Writes the document. When indenting, only the children of an element whose children are
	 * all elements go on lines of their own, so that text reads back unchanged.
	 *
	 * @param declaration whether the XML declaration is written first
	 */
	public void writeDocument(Writer writer, boolean declaration, boolean indent) {
		StringBuilder out = new StringBuilder();
		if (declaration) {
			out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			if (indent) {
				out.append('\n');
			}
		}
		writeNode(document.getDocumentElement(), out, indent ? "\n" : null);
		try {
			writer.write(out.toString());
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @param indent the line break and indentation of this node's line, null for none
	 */
	private static void writeNode(Node node, StringBuilder out, String indent) {
		if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			if (node.getNodeValue() != null) {
				out.append(node.getNodeValue());
			}
			return;
		}
		out.append('<').append(node.getNodeName());
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			if (attr.getNodeValue() != null) {
				out.append(' ').append(attr.getNodeName()).append("=\"").append(attr.getNodeValue()).append('"');
			}
		}
		if (!node.hasChildNodes()) {
			out.append("/>");
			return;
		}
		out.append('>');
		boolean onlyElements = indent != null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			onlyElements &= child.getNodeType() == Node.ELEMENT_NODE;
		}
		String childIndent = onlyElements ? indent + "  " : null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (onlyElements) {
				out.append(childIndent);
			}
			writeNode(child, out, childIndent);
		}
		if (onlyElements) {
			out.append(indent);
		}
		out.append("</").append(node.getNodeName()).append('>');
	}
}
