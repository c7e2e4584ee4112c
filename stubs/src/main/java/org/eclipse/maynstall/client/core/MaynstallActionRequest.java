// Stand-in for the client library's MaynstallActionRequest (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named action sent to the server, with its request data as a DOM element.
 */
public class MaynstallActionRequest {

	private String action;

	private final Element requestData;

	/**
	 * Creates a request with an empty "request" element as its data.
	 */
	public MaynstallActionRequest() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			requestData = document.createElement("request");
			document.appendChild(requestData);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the name of the action the server is to perform.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Returns the name of the action the server is to perform.
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Returns the request data; callers add attributes and child elements to it.
	 */
	public Element getRequestData() {
		return requestData;
	}

	/**
	 * Returns the class of the response this request expects; subclasses return
	 * MaynstallBinaryResponse.class for a raw byte stream.
	 */
	public Class getResponseClass() {
		return MaynstallActionResponse.class;
	}

	/**
	 * Sends this request through the client of MaynstallActionServices and returns the answer.
	 */
	public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
		return MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
	}
}
