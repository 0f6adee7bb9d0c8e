/*
 * Exercises the collaboration routes end to end. Each test creates collaborations through
 * createCollaboration, whose answer is the new id, then reads them back through the other routes.
 * Each test uses its own collaboration names, so lookups by name or member find only that test's
 * collaborations even if earlier ones remain.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CollaborationResourceTest extends AbstractServiceTest {

	/**
	 * Sends the collaboration as a JSON string inside the "collaboration" field and returns the
	 * response body, which the tests use as the new collaboration's id.
	 */
	private static String create(String name, String... members) {
		return ok(post("collaborations/createCollaboration",
				new JSONObject().put("collaboration", new JSONObject().put("name", name).put("user", members).toString())));
	}

	/**
	 * Posts plain text with the "secret" password: the id, name or email that the route expects.
	 */
	private static Response call(String route, String text) {
		return route("collaborations/" + route, "secret").post(Entity.text(text));
	}

	@Test
	public void createdCollaborationHasItsCreatorAsMember() {
		JSONObject collaboration = json(call("getCollaboration", create("alpha", "bob@test.org")));
		assertEquals("alpha", collaboration.getString("name"));
		assertEquals(Arrays.asList("bob@test.org", "ann@test.org"), collaboration.getJSONArray("user").toList());
	}

	@Test
	public void updateReplacesTheCollaboration() {
		String id = create("beta");
		String update = new JSONObject().put("id", id).put("name", "beta2").put("user", new String[] { "carl@test.org" }).toString();
		// updateCollaboration answers the id it was given, and the stored name then reads beta2
		// instead of beta.
		assertEquals(id, ok(post("collaborations/updateCollaboration", new JSONObject().put("collaboration", update))));
		assertEquals("beta2", json(call("getCollaboration", id)).getString("name"));
	}

	@Test
	public void getCollaborationsListsThemAll() {
		create("gamma");
		create("delta");
		String all = ok(route("collaborations/getCollaborations", "secret").get());
		assertTrue(all, all.contains("\"gamma\"") && all.contains("\"delta\""));
	}

	@Test
	public void findByNameAnswersTheCollaborationOrNothing() {
		String id = create("epsilon");
		assertEquals(id, json(call("findCollaborationByName", "epsilon")).getString("id"));
		// An unknown name gives 204 with no body, not an error.
		assertEquals(204, call("findCollaborationByName", "nobody").getStatus());
	}

	@Test
	public void findByUserEmailAnswersTheCollaborationsOfAMember() {
		create("zeta", "dan@test.org");
		JSONArray found = json(call("findCollaborationByUserEmail", "dan@test.org")).getJSONArray("collaboration");
		assertEquals(1, found.length());
		assertEquals("zeta", found.getJSONObject(0).getString("name"));
	}

	@Test
	public void deleteRemovesTheCollaborationByName() {
		create("eta");
		// Deletion goes by name, not by id, and the second check relies on a missing name giving
		// 204.
		assertEquals(204, post("collaborations/deleteCollaboration", new JSONObject().put("collaboration", "{\"name\":\"eta\"}")).getStatus());
		assertEquals(204, call("findCollaborationByName", "eta").getStatus());
	}
}
