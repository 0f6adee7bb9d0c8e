/*
 * Checks that a neo4j query answers a JSON array of node objects carrying id and label. In the
 * stored model only t2, labelled Do B, has the role task and a label ending in B.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class Neo4JResourceTest extends AbstractServiceTest {

	@Test
	public void queryAnswersTheMatchingNodesInJSON() {
		ok(synchronize("neo4j", MODEL));
		JSONArray nodes = new JSONArray(ok(post("neo4j/query", new JSONObject().put("collaborationName", "c1").put("knowledgeSpaceName", "neo4j")
				.put("query", "match (n:task) where n.label =~ '.*B' return n"))));
		assertEquals(1, nodes.length());
		assertEquals("t2", nodes.getJSONObject(0).getString("id"));
		assertEquals("Do B", nodes.getJSONObject(0).getString("label"));
	}
}
