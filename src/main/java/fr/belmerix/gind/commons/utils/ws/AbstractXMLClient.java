/*
 * Each post opens its own connection to the address fixed at construction, so subclasses share
 * nothing but that address and wrap one operation per method.
 */
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.SOAJAXBContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Client of a service that takes each request element as XML, POSTed to its address, and answers
 * the response element; an error status becomes an exception with the service's message.
 */
public abstract class AbstractXMLClient {

	private final String address;

	protected AbstractXMLClient(String address) {
		this.address = address;
	}

	protected <T> T post(Object request, Class<T> responseClass) throws SOAException {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(SOAJAXBContext.getInstance().marshallAnyElement(request).getBytes(StandardCharsets.UTF_8));
			}
			// Any status of 300 or more fails, redirects included: a 404 with the body "no such
			// node" throws with that message.
			if (connection.getResponseCode() >= 300) {
				try (InputStream error = connection.getErrorStream()) {
					throw new SOAException(error != null ? new String(error.readAllBytes(), StandardCharsets.UTF_8)
							: address + " answered " + connection.getResponseCode());
				}
			}
			try (InputStream in = connection.getInputStream()) {
				// The answer stream is opened before this check, so even a call with no response
				// class reads the status and closes the stream.
				if (responseClass == null) {
					return null;
				}
				return SOAJAXBContext.getInstance().unmarshallDocument(
						DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(in), responseClass);
			}
		} catch (SOAException e) {
			// Rethrown as is, so the service's message is not wrapped again by the catch below.
			throw e;
		} catch (Exception e) {
			throw new SOAException(e);
		}
	}
}
