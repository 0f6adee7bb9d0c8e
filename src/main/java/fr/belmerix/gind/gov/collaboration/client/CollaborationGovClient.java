/*
 * Client of the collaboration governance service: each public method sends one request element
 * through AbstractXMLClient.post to the address given at construction. It returns the parsed
 * response of the matching class. The methods share no state but that address, so they may be
 * called in any order, each on its own connection. Any status of 300 or more throws SOAException
 * carrying the error body the service sent.
 */
package fr.belmerix.gind.gov.collaboration.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByName;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByNameResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmail;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmailResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborations;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationsResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaborationResponse;

public class CollaborationGovClient extends AbstractXMLClient {

	public CollaborationGovClient(String address) {
		super(address);
	}

	/**
	 * Create, update and the lookups return the response object as parsed, with no check of its
	 * content; nothing is cached between calls.
	 */
	public GJaxbCreateCollaborationResponse createCollaboration(GJaxbCreateCollaboration request) throws SOAException {
		return post(request, GJaxbCreateCollaborationResponse.class);
	}

	public GJaxbUpdateCollaborationResponse updateCollaboration(GJaxbUpdateCollaboration request) throws SOAException {
		return post(request, GJaxbUpdateCollaborationResponse.class);
	}

	public GJaxbGetCollaborationsResponse getCollaborations(GJaxbGetCollaborations request) throws SOAException {
		return post(request, GJaxbGetCollaborationsResponse.class);
	}

	/**
	 * The only method here with no response class: the status alone decides between returning
	 * normally and throwing.
	 */
	public void removeCollaboration(GJaxbRemoveCollaboration request) throws SOAException {
		post(request, null);
	}

	public GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration request) throws SOAException {
		return post(request, GJaxbGetCollaborationResponse.class);
	}

	public GJaxbFindCollaborationByNameResponse findCollaborationByName(GJaxbFindCollaborationByName request) throws SOAException {
		return post(request, GJaxbFindCollaborationByNameResponse.class);
	}

	public GJaxbFindCollaborationsByUserEmailResponse findCollaborationsByUserEmail(GJaxbFindCollaborationsByUserEmail request)
			throws SOAException {
		return post(request, GJaxbFindCollaborationsByUserEmailResponse.class);
	}
}
