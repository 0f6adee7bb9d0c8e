/*
 * Runs the service under test against a local backend for the whole test class. The backend starts
 * first, so its address can override the governance, storage and interpretation-engine properties
 * of test.yml. Each helper calls the service over HTTP with Basic authentication as one fixed test
 * user. Answers are split into successful JSON bodies (ok, json) or error messages (error). The
 * constants give a small meta model and model for the synchronize route, and ids reads node or
 * edge ids back from an extracted model.
 */
package fr.belmerix.gind.commons.gov;

import static io.dropwizard.testing.ConfigOverride.config;

import fr.belmerix.gind.stubs.StandInBackend;

import io.dropwizard.Configuration;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;

/** Starts the stand-in backend and the service on free ports, and calls the service as a user. */
public abstract class AbstractServiceTest {

	/**
	 * Must stay declared before SERVICE: static fields initialize in textual order, and SERVICE's
	 * overrides call backend, which reads this port.
	 */
	static final StandInBackend BACKEND = startBackend();

	@ClassRule
	public static final DropwizardAppRule<Configuration> SERVICE = new DropwizardAppRule<Configuration>(CrudGovService.class,
			ResourceHelpers.resourceFilePath("test.yml"), config("properties.governance", backend("/gov")),
			config("properties.storage", backend("/storage")), config("properties.interpretation-engine", backend("/InterpretationEngine")));

	private static final Client CLIENT = ClientBuilder.newClient().register(MultiPartFeature.class);

	private static StandInBackend startBackend() {
		try {
			StandInBackend backend = new StandInBackend(0);
			backend.start();
			return backend;
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so a start failure is rethrown
			// unchecked and the test class fails to load.
			throw new IllegalStateException(e);
		}
	}

	private static String backend(String path) {
		return "http://localhost:" + BACKEND.getPort() + path;
	}

	static Invocation.Builder route(String route, String password) {
		// The password is a parameter so that callers such as upload can send credentials other
		// than post's "secret".
		return CLIENT.target("http://localhost:" + SERVICE.getLocalPort() + "/gov/" + route).request().header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(("ann@test.org:" + password).getBytes(StandardCharsets.UTF_8)));
	}

	static Response post(String route, Object json) {
		return route(route, "secret").post(Entity.json(json.toString()));
	}

	static String ok(Response response) {
		String body = response.readEntity(String.class);
		// The body is read before the check, so a failure reports both the status and the body,
		// for example "404: not found".
		if (response.getStatus() >= 300) {
			throw new AssertionError(response.getStatus() + ": " + body);
		}
		return body;
	}

	static JSONObject json(Response response) {
		return new JSONObject(ok(response));
	}

	/** Error message of a failed call. */
	static String error(Response response) {
		// Only 500 counts as the expected failure; a 401 or 404 fails the test instead of yielding
		// a message.
		if (response.getStatus() != 500) {
			throw new AssertionError("expected an error, got " + response.getStatus());
		}
		return new JSONObject(response.readEntity(String.class)).getString("message");
	}

	static Response upload(String route, String resource, String collaborationName, String knowledgeSpaceName, String password) {
		// The collaboration and knowledge space travel URL-encoded in the data query parameter,
		// and the file in the multipart part named file.
		String data = URLEncoder.encode(new JSONObject().put("currentCollaborationName", collaborationName)
				.put("currentKnowledgeSpaceName", knowledgeSpaceName).toString(), StandardCharsets.UTF_8);
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", AbstractServiceTest.class.getResourceAsStream(resource)));
		return route(route + "?data=" + data, password).post(Entity.entity(form, form.getMediaType()));
	}

	/**
	 * Written with single quotes, a form that org.json's lenient parser accepts.
	 */
	static final String META_MODEL = "{'name':'{http://test/mm}MM','concept':['{http://test/mm}Task','{http://test/mm}Person'],"
			+ "'relation':['{http://test/mm}Next']}";

	/** Tasks t1 (roles task, root) and t2, person p1; edges t1 Next t2, p1 Does t1 (a relation the meta model leaves out). */
	static final String MODEL = "{'fromMetaModel':'{http://test/mm}MM','node':["
			+ "{'id':'t1','type':'{http://test/mm}Task','role':['task','root'],'property':[{'name':'label','value':'Do A'}]},"
			+ "{'id':'t2','type':'{http://test/mm}Task','role':['task'],'property':[{'name':'label','value':'Do B'}]},"
			+ "{'id':'p1','type':'{http://test/mm}Person','role':['actor']}],'edge':["
			+ "{'id':'e1','type':'{http://test/mm}Next','source':'t1','target':'t2'},{'id':'e2','type':'{http://test/mm}Does','source':'p1','target':'t1'}]}";

	/** Synchronizes a model with the knowledge space c1/knowledgeSpace ("null": none), and answers the model extracted. */
	static Response synchronize(String knowledgeSpace, String model) {
		return post("models/synchronize", new JSONObject().put("collaborationName", "c1").put("knowledgeSpaceName", knowledgeSpace)
				.put("model", model).put("metaModel", META_MODEL));
	}

	/** The ids of the nodes or edges ("node", "edge") of a JSON generic model. */
	static List<Object> ids(JSONObject model, String kind) {
		// optJSONArray gives null for a missing kind, so the loop yields an empty list; a model
		// without edges, for example, gives [] for "edge". A missing genericModel still throws.
		JSONArray items = model.getJSONObject("genericModel").optJSONArray(kind);
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; items != null && i < items.length(); i++) {
			ids.add(items.getJSONObject(i).get("id"));
		}
		return ids;
	}

	static String url(String resource) {
		// A missing resource throws NullPointerException here.
		return AbstractServiceTest.class.getResource(resource).toString();
	}
}
