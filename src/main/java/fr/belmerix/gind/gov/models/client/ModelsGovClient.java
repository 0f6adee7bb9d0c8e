/*
 * Client of the models governance service: publish, extract and freeze each post one request
 * element to the address given at construction. publishModel passes null as the response class, so
 * it returns nothing. extractModel and freezeModel parse their answers, and any status of 300 or
 * more throws SOAException.
 */
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;

public class ModelsGovClient extends AbstractXMLClient {

	public ModelsGovClient(String address) {
		super(address);
	}

	public void publishModel(GJaxbPublishModel request) throws SOAException {
		post(request, null);
	}

	public GJaxbExtractModelResponse extractModel(GJaxbExtractModel request) throws SOAException {
		return post(request, GJaxbExtractModelResponse.class);
	}

	public GJaxbFreezeModelResponse freezeModel(GJaxbFreezeModel request) throws SOAException {
		return post(request, GJaxbFreezeModelResponse.class);
	}
}
