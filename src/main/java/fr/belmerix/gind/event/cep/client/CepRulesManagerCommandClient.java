/*
 * Client of the CEP rules manager: listRules, getRule and deploy each post their request element
 * through AbstractXMLClient.post and parse the matching response class. undeploy passes null as
 * the response class, so it returns nothing. Only a status of 300 or more, thrown as SOAException,
 * tells that it failed.
 */
package fr.belmerix.gind.event.cep.client;

import fr.belmerix.gind.cep.GJaxbDeploy;
import fr.belmerix.gind.cep.GJaxbDeployResponse;
import fr.belmerix.gind.cep.GJaxbGetRule;
import fr.belmerix.gind.cep.GJaxbGetRuleResponse;
import fr.belmerix.gind.cep.GJaxbListRules;
import fr.belmerix.gind.cep.GJaxbListRulesResponse;
import fr.belmerix.gind.cep.GJaxbUndeploy;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;

public class CepRulesManagerCommandClient extends AbstractXMLClient {

	public CepRulesManagerCommandClient(String address) {
		super(address);
	}

	public GJaxbListRulesResponse listRules(GJaxbListRules request) throws SOAException {
		return post(request, GJaxbListRulesResponse.class);
	}

	public GJaxbGetRuleResponse getRule(GJaxbGetRule request) throws SOAException {
		return post(request, GJaxbGetRuleResponse.class);
	}

	public GJaxbDeployResponse deploy(GJaxbDeploy request) throws SOAException {
		return post(request, GJaxbDeployResponse.class);
	}

	public void undeploy(GJaxbUndeploy request) throws SOAException {
		post(request, null);
	}
}
