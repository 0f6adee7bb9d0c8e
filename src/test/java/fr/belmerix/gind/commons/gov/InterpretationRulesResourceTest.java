/*
 * Checks the interpretation (CEP) rule routes in collaboration c1. Rules are deployed from an
 * uploaded cep.xml or from a URL, then listed, read and undeployed. Each test uses its own
 * knowledge space, so a rule deployed by one test does not show in another test's list.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InterpretationRulesResourceTest extends AbstractServiceTest {

	/**
	 * Qualified name, in {namespace}local form, of the one rule that cep.xml is expected to
	 * deploy.
	 */
	private static final String RULE = "{http://test/rules}HighTemp";

	/**
	 * The current collaboration and knowledge space fields that each rules request carries.
	 */
	private static JSONObject space(String knowledgeSpace) {
		return new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", knowledgeSpace);
	}

	/**
	 * Answers the ruleQName array, or null when the response has none, which is how an empty space
	 * shows.
	 */
	private static Object listRules(String knowledgeSpace) {
		return json(post("interpretation_rules/getRules", space(knowledgeSpace))).getJSONObject("listRulesResponse").optJSONArray("ruleQName");
	}

	@Test
	public void uploadedRuleIsDeployed() {
		assertEquals(401, upload("interpretation_rules/publishRules", "/cep.xml", "c1", "upload", "wrong").getStatus());
		JSONObject response = json(upload("interpretation_rules/publishRules", "/cep.xml", "c1", "upload", "secret"));
		assertEquals(Arrays.asList(RULE), response.getJSONObject("deployResponse").getJSONObject("deployResult").getJSONArray("ruleQName").toList());
	}

	@Test
	public void ruleFromURLIsDeployedWithTheConfiguredBroker() {
		JSONArray rules = new JSONArray().put(new JSONObject().put("name", "high").put("url", url("/cep.xml")));
		assertEquals("rule 'high' loaded!!!\n", json(post("interpretation_rules/publishRulesFromURL", space("url").put("rules", rules))).getString("message"));
		JSONArray entries = json(post("interpretation_rules/getRule", space("url").put("name", RULE))).getJSONObject("getRuleResponse")
				.getJSONObject("cepRule").getJSONObject("context").getJSONObject("subscriptionsRequired").getJSONArray("entry");
		for (int i = 0; i < entries.length(); i++) {
			// Every subscription of the loaded rule must point at the broker address configured
			// for the service.
			assertEquals("http://localhost:9092/broker", entries.getJSONObject(i).getString("endpointAddressToSubscribe"));
		}
		assertEquals(2, entries.length());
		// A file URL that lies outside the configured sources makes the request answer an error,
		// even though the first rule loads from an allowed URL.
		rules.put(new JSONObject().put("name", "outside").put("url", new File("pom.xml").toURI().toString()));
		assertTrue(error(post("interpretation_rules/publishRulesFromURL", space("url").put("rules", rules))).contains("lies under none of the sources"));
	}

	@Test
	public void getRulesListsTheRulesOfTheSpace() {
		// close releases the upload's response, whose body this test does not read.
		upload("interpretation_rules/publishRules", "/cep.xml", "c1", "list", "secret").close();
		assertEquals(Arrays.asList(RULE), ((JSONArray) listRules("list")).toList());
		// A space that never got a rule gives null, not an empty list.
		assertEquals(null, listRules("empty"));
	}

	@Test
	public void getRuleAnswersTheDeployedRule() {
		upload("interpretation_rules/publishRules", "/cep.xml", "c1", "get", "secret").close();
		JSONObject rule = json(post("interpretation_rules/getRule", space("get").put("name", RULE))).getJSONObject("getRuleResponse").getJSONObject("cepRule");
		assertEquals("select * from Temperature where value > 40", rule.getString("statement"));
	}

	@Test
	public void deleteRuleUndeploysIt() {
		upload("interpretation_rules/publishRules", "/cep.xml", "c1", "delete", "secret").close();
		// Undeploy answers 204 with no body, and afterwards the space lists no rule.
		assertEquals(204, post("interpretation_rules/deleteRule", space("delete").put("name", RULE)).getStatus());
		assertEquals(null, listRules("delete"));
	}
}
