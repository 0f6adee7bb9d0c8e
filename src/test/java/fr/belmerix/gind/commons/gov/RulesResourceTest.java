/*
 * Checks the governance rule routes: games of rules are published from an upload, a URL or JSON,
 * then listed, applied and unpublished. Each publishing test uses its own game and rule names, and
 * the lists are checked with contains, since rules of other tests may be listed too.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesResourceTest extends AbstractServiceTest {

	private static JSONObject space(String knowledgeSpace) {
		return new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", knowledgeSpace);
	}

	/**
	 * Builds a rules game with one rule of the given name whose query selects actor nodes, sends
	 * it as a JSON string in publishRules, and answers the parsed response.
	 */
	private static JSONObject publish(String game, String rule) {
		String publishRules = new JSONObject().put("publishRules", new JSONObject().put("rulesGame", new JSONObject().put("name", game)
				.put("rule", new JSONArray().put(new JSONObject().put("name", rule).put("query", "match (n:actor) return n"))))).toString();
		return json(post("rules/publishRulesFromJaxb", space("rules").put("publishRules", publishRules)));
	}

	/**
	 * GET on a rules route with the "secret" password, answering the body.
	 */
	private static String get(String route) {
		return ok(route("rules/" + route, "secret").get());
	}

	@Test
	public void uploadedRulesArePublished() {
		assertEquals(401, upload("rules/publishRules", "/rules.xml", "c1", "upload", "wrong").getStatus());
		JSONObject response = json(upload("rules/publishRules", "/rules.xml", "c1", "upload", "secret"));
		// Both rule names of rules.xml are answered, tasks then roots.
		assertEquals(Arrays.asList("tasks", "roots"), response.getJSONObject("publishRulesResponse").getJSONArray("ruleName").toList());
	}

	@Test
	public void rulesFromURLArePublished() {
		JSONObject request = space("url").put("rules", new JSONArray().put(new JSONObject().put("name", "game").put("url", url("/rules.xml"))));
		assertEquals("rule 'game' loaded!!!\n", json(post("rules/publishRulesFromURL", request)).getString("message"));
		assertTrue(get("getRules").contains("\"roots\""));
		request.getJSONArray("rules").put(new JSONObject().put("name", "outside").put("url", new File("pom.xml").toURI().toString()));
		assertTrue(error(post("rules/publishRulesFromURL", request)).contains("lies under none of the sources"));
	}

	@Test
	public void rulesFromJSONArePublished() {
		assertEquals(Arrays.asList("actors"), publish("json", "actors").getJSONObject("publishRulesResponse").getJSONArray("ruleName").toList());
	}

	@Test
	public void getRulesListsThePublishedRules() {
		publish("list", "listed");
		// The rule is listed with the name and query it was published with, in that key order.
		assertTrue(get("getRules").contains("{\"name\":\"listed\",\"query\":\"match (n:actor) return n\"}"));
	}

	@Test
	public void getRulesGamesListsThePublishedGames() {
		publish("games", "played");
		assertTrue(get("getRulesGames").contains("{\"name\":\"games\",\"rule\":[{\"name\":\"played\""));
	}

	@Test
	public void applyRuleAnswersTheNodesOfItsQuery() {
		ok(synchronize("apply", MODEL));
		// The query runs against the synchronized model, and p1 is its only Person node.
		JSONObject model = json(post("rules/applyRule", space("apply").put("query", "match (n:Person) return n")));
		assertEquals(Arrays.asList("p1"), ids(model, "node"));
	}

	@Test
	public void deleteRuleUnpublishesIt() {
		publish("delete", "deleted");
		// Unpublishing goes by rule name alone; the request names no collaboration or knowledge
		// space.
		assertEquals(204, post("rules/deleteRule", new JSONObject().put("name", "deleted")).getStatus());
		assertFalse(get("getRules").contains("\"deleted\""));
	}
}
