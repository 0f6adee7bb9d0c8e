/*
 * Checks the core query route against the model that synchronize stores in the "core" space of
 * collaboration c1. Also checks that a query the backend rejects reaches the caller as an error
 * message.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.Test;

public class CoreResourceTest extends AbstractServiceTest {

	private static Response query(String query) {
		return post("core/query", new JSONObject().put("collaborationName", "c1").put("knowledgeSpaceName", "core").put("query", query));
	}

	@Test
	public void queryAnswersTheMatchingNodes() {
		ok(synchronize("core", MODEL));
		// The collaboration name c1 works as a label alongside the role root, which only t1
		// carries.
		assertEquals(Arrays.asList("t1"), ids(new JSONObject(ok(query("match (n:`c1`:root) return n"))), "node"));
		// =~ must match the whole label, so 'Do A' is exact and '.*B' needs its wildcard; the OR
		// lets t1 and t2 both match.
		assertEquals(Arrays.asList("t1", "t2"), ids(new JSONObject(ok(query("match (n:Task) where n.label =~ 'Do A' OR n.label =~ '.*B' return n"))), "node"));
	}

	@Test
	public void unsupportedQueryReachesTheCallerAsAnError() {
		assertTrue(error(query("match (n)-[r]->(m) return n")).contains("not supported"));
	}
}
