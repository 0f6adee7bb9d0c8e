/*
 * Client of the core governance service for graph queries, node reads and node or edge removal;
 * each method posts one request element to the address given at construction. removeEdge passes
 * null as the response class, so it returns nothing and fails only by SOAException on a status of
 * 300 or more. removeNode parses a response.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;

public class CoreGovClient extends AbstractXMLClient {

	public CoreGovClient(String address) {
		super(address);
	}

	public GJaxbQueryResponse query(GJaxbQuery request) throws SOAException {
		return post(request, GJaxbQueryResponse.class);
	}

	public GJaxbGetNodeResponse getNode(GJaxbGetNode request) throws SOAException {
		return post(request, GJaxbGetNodeResponse.class);
	}

	public GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode request) throws SOAException {
		return post(request, GJaxbRemoveNodeResponse.class);
	}

	public void removeEdge(GJaxbRemoveEdge request) throws SOAException {
		post(request, null);
	}
}
