/*
 * Client of the rules governance service: getRules, getRulesGames and publishRules each post one
 * request element to the address given at construction and parse the matching response class. Any
 * status of 300 or more throws SOAException.
 */
package fr.belmerix.gind.gov.rules.client;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.ws.AbstractXMLClient;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGames;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGamesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbUnpublishRules;

public class RulesGovClient extends AbstractXMLClient {

	public RulesGovClient(String address) {
		super(address);
	}

	public GJaxbGetRulesResponse getRules(GJaxbGetRules request) throws SOAException {
		return post(request, GJaxbGetRulesResponse.class);
	}

	public GJaxbGetRulesGamesResponse getRulesGames(GJaxbGetRulesGames request) throws SOAException {
		return post(request, GJaxbGetRulesGamesResponse.class);
	}

	public GJaxbPublishRulesResponse publishRules(GJaxbPublishRules request) throws SOAException {
		return post(request, GJaxbPublishRulesResponse.class);
	}

	/**
	 * No response class is passed, so unpublishing returns nothing and success is known only by
	 * the absence of an exception.
	 */
	public void unpublishRules(GJaxbUnpublishRules request) throws SOAException {
		post(request, null);
	}
}
