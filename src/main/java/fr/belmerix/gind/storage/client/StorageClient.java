/*
 * Stores data by posting a put request element to the storage address; no answer is parsed, and a
 * status of 300 or more throws SOAException.
 */
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.storage.GJaxbPut;

public class StorageClient extends AbstractXMLClient {

	public StorageClient(String address) {
		super(address);
	}

	public void put(GJaxbPut request) throws SOAException {
		post(request, null);
	}
}
