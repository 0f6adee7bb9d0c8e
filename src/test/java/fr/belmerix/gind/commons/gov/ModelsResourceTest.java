/*
 * Checks the models routes in collaboration c1, with one knowledge space per test: synchronizing,
 * loading models from URLs, freezing, finding nodes by role, and deleting nodes and edges. Several
 * checks depend on the CrudGovService interceptor. It logs populate and delete calls, sends models
 * that have a "moved" node to the space "moved", and adds the role "extracted" to extracted nodes.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModelsResourceTest extends AbstractServiceTest {

	/**
	 * Serves as a read. synchronize is given the model "null", and the answer holds the space's
	 * current model.
	 */
	private static JSONObject extract(String knowledgeSpace) {
		return json(synchronize(knowledgeSpace, "null"));
	}

	private static JSONObject space(String knowledgeSpace) {
		return new JSONObject().put("collaborationName", "c1").put("knowledgeSpaceName", knowledgeSpace);
	}

	@Test
	public void synchronizeAnswersTheModelOfTheMetaModelTypesThroughTheInterceptors() {
		JSONObject model = json(synchronize("sync", MODEL));
		// Node ids come in model order, t1, t2 then p1, and the single edge is e1.
		assertEquals(Arrays.asList("t1", "t2", "p1"), ids(model, "node"));
		assertEquals(Arrays.asList("e1"), ids(model, "edge"));
		assertTrue(CrudGovService.INTERCEPTED.contains("populate sync"));
		// The first node keeps its roles task and root, and extraction appends "extracted" last.
		assertEquals(Arrays.asList("task", "root", "extracted"), model.getJSONObject("genericModel").getJSONArray("node").getJSONObject(0)
				.getJSONArray("role").toList());
	}

	@Test
	public void synchronizeFromURLPublishesAndFreezesEachModel() {
		// freeze true makes the published nodes frozen, so the later synchronize that changes u1
		// is refused.
		JSONArray models = new JSONArray().put(new JSONObject().put("name", "m").put("url", url("/model.xml"))
				.put("urlEffectiveModel", url("/metamodel.xml")).put("freeze", true));
		String message = ok(post("models/synchronizeFromURL", new JSONObject().put("currentCollaborationName", "c1")
				.put("currentKnowledgeSpaceName", "url").put("models", models)));
		assertEquals("model 'm' loaded!!!\n", new JSONObject(message).getString("message"));
		assertEquals(Arrays.asList("u1", "u2"), ids(extract("url"), "node"));
		assertTrue(error(synchronize("url", "{'node':[{'id':'u1','role':['changed']}]}")).contains("'u1' is frozen"));
		// Appending a file URL outside every source makes the request answer an error, even though
		// m still loads from an allowed URL.
		models.put(new JSONObject().put("name", "outside").put("url", new File("pom.xml").toURI().toString()));
		assertTrue(error(post("models/synchronizeFromURL", new JSONObject().put("currentCollaborationName", "c1")
				.put("currentKnowledgeSpaceName", "url").put("models", models))).contains("lies under none of the sources"));
	}

	@Test
	public void synchronizeFromURLStartsEachModelFromTheRequestsSpace() {
		// moved.xml comes first. Its node has the role moved, so it is sent to "moved", and
		// model.xml must still land in "kept", the request's space, rather than following the
		// previous model.
		JSONArray models = new JSONArray();
		for (String resource : new String[] { "/moved.xml", "/model.xml" }) {
			models.put(new JSONObject().put("name", resource).put("url", url(resource)).put("urlEffectiveModel", url("/metamodel.xml")));
		}
		ok(post("models/synchronizeFromURL", new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", "kept")
				.put("models", models)));
		assertEquals(Arrays.asList("m1"), ids(extract("moved"), "node"));
		assertEquals(Arrays.asList("u1", "u2"), ids(extract("kept"), "node"));
	}

	@Test
	public void freezeFreezesTheWholeSpace() {
		ok(synchronize("freeze", MODEL));
		JSONObject frozen = json(post("models/freeze", space("freeze")));
		assertEquals(Arrays.asList("t1", "t2", "p1"), frozen.getJSONObject("freezeModelResponse").getJSONArray("frozenNodeId").toList());
		// Changing t2's label from Do B to Do C is refused because freezing without a model froze
		// every node of the space.
		assertTrue(error(synchronize("freeze", MODEL.replace("Do B", "Do C"))).contains("'t2' is frozen"));
	}

	@Test
	public void freezeWithAModelFreezesItsNodesAlone() {
		ok(synchronize("freezeModel", MODEL));
		// Only the nodes listed in the given model are frozen, here t1 alone.
		JSONObject frozen = json(post("models/freeze", space("freezeModel").put("model", "{'node':[{'id':'t1'}]}")));
		assertEquals(Arrays.asList("t1"), frozen.getJSONObject("freezeModelResponse").getJSONArray("frozenNodeId").toList());
	}

	@Test
	public void findNodeByRolesAnswersTheNodesOfAnyRole() {
		ok(synchronize("roles", MODEL));
		// A node matches if it has any of the listed roles. The nodes come back in model order, t1
		// before p1, and no other node of MODEL matches.
		JSONArray nodes = new JSONArray(ok(post("models/findNodeByRoles", space("roles").put("roles", new JSONArray().put("root").put("actor")))));
		assertEquals("t1", nodes.getJSONObject(0).getString("id"));
		assertEquals("p1", nodes.getJSONObject(1).getString("id"));
		assertEquals(2, nodes.length());
	}

	@Test
	public void deleteNodeRemovesItAndCallsTheInterceptor() {
		ok(synchronize("node", MODEL));
		// Deleting t2 answers 204 and must reach the interceptor, which logs "delete t2".
		assertEquals(204, post("models/deleteNode", space("node").put("nodeId", "t2")).getStatus());
		assertTrue(CrudGovService.INTERCEPTED.contains("delete t2"));
		assertEquals(Arrays.asList("t1", "p1"), ids(extract("node"), "node"));
	}

	@Test
	public void deleteEdgeRemovesIt() {
		ok(synchronize("edge", MODEL));
		assertEquals(204, post("models/deleteEdge", space("edge").put("edgeId", "e1")).getStatus());
		assertEquals(Arrays.asList(), ids(extract("edge"), "edge"));
		// A second delete of the same edge is an error naming the missing edge, not a silent 204.
		assertTrue(error(post("models/deleteEdge", space("edge").put("edgeId", "e1"))).contains("No edge 'e1'"));
	}
}
