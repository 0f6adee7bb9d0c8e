/*
 * Tests the tasks CRUD routes end to end. Items are built as JSON and AES-encrypted before
 * posting, and encrypted answers are decrypted before the checks. create and label wrap the create
 * and get routes, so each test round-trips labelled tasks in a knowledge space of collaboration
 * c1. getAll uses its own space "all", so its list holds only the two items it creates.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fr.belmerix.gind.commons.utils.crypt.AES;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class AbstractCRUDResourceTest extends AbstractServiceTest {

	private static JSONObject call(String route, String knowledgeSpace, JSONObject request) {
		// put returns the same object, so every call adds c1 and the knowledge space to the
		// route's own fields.
		return json(post("tasks/" + route, request.put("collaborationName", "c1").put("knowledgeSpaceName", knowledgeSpace)));
	}

	private static JSONObject item(String id, String label) {
		// A null id leaves the key out, since org.json's put with null removes it; create relies
		// on this.
		return new JSONObject().put("id", id).put("type", "{http://test/mm}Task").put("property",
				new JSONObject[] { new JSONObject().put("name", "label").put("value", label) });
	}

	private static String create(String knowledgeSpace, String label) throws Exception {
		return call("create", knowledgeSpace, new JSONObject().put("encryptedItem", new AES().encrypt(item(null, label).toString()))).getString("itemId");
	}

	private static String label(String knowledgeSpace, String id) throws Exception {
		JSONObject node = new JSONObject(new AES().decrypt(call("get", knowledgeSpace, new JSONObject().put("id", id)).getString("encryptedNode")));
		return node.getJSONObject("node").getJSONArray("property").getJSONObject(0).getString("value");
	}

	@Test
	public void createdItemCanBeRead() throws Exception {
		assertEquals("first", label("crud", create("crud", "first")));
	}

	@Test
	public void updateReplacesTheItem() throws Exception {
		String id = create("crud", "before");
		String encrypted = new AES().encrypt(item(id, "after").toString());
		assertEquals(id, call("update", "crud", new JSONObject().put("encryptedItem", encrypted)).getString("itemId"));
		assertEquals("after", label("crud", id));
	}

	@Test
	public void deleteRemovesTheItem() throws Exception {
		String id = create("crud", "deleted");
		assertEquals(id, call("delete", "crud", new JSONObject().put("id", id)).getString("id"));
		// The get of a deleted item must still succeed, since json throws on a status of 300 or
		// more; only encryptedNode is gone.
		assertFalse(call("get", "crud", new JSONObject().put("id", id)).has("encryptedNode"));
	}

	@Test
	public void getAllAnswersTheItemsOfTheRole() throws Exception {
		String first = create("all", "one");
		String second = create("all", "two");
		JSONObject model = new JSONObject(new AES().decrypt(call("getAll", "all", new JSONObject()).getString("encryptedModel")));
		assertEquals(Arrays.asList(first, second), ids(model, "node"));
	}

	@Test
	public void missingCollaborationIsRefusedWithTheCodesMessage() {
		// Sent without collaborationName, so it bypasses call; error then demands a 500 carrying
		// exactly this message.
		String message = error(post("tasks/get", new JSONObject().put("knowledgeSpaceName", "crud").put("id", "x")));
		assertEquals("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!", message);
	}
}
