/*
 * Posts a neo4j query request element to the address given at construction and parses the answer
 * into the neo4j query response; failures arrive as SOAException.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;

public class Neo4JClient extends AbstractXMLClient {

	public Neo4JClient(String address) {
		super(address);
	}

	public GJaxbQueryResponse query(GJaxbQuery request) throws SOAException {
		return post(request, GJaxbQueryResponse.class);
	}
}
