/*
 * Exposes rule governance operations over REST for an authenticated user, relaying each call to
 * one of two remote clients built from the configured governance address. Listing rules and rule
 * games, and publishing or unpublishing rules, go through the rules client, while applyRule sends
 * a query through the core client. The publish endpoints accept rules as XML at source URLs, as an
 * uploaded XML file or as a JSON string, and each attaches the collaboration and knowledge-space
 * names from the request before sending. Failures are rethrown as 500 errors naming the current
 * method.
 */
package fr.belmerix.gind.commons.gov.resources;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.rules.client.RulesGovClient;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGames;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGamesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbRule;
import fr.belmerix.gind.gov.rules_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.rules_gov.GJaxbUnpublishRules;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@Path("/{genericApplication}/rules")
@Produces({ MediaType.APPLICATION_JSON })
public class RulesResource {

	// Targets the rules service and is used by every endpoint except applyRule.
	private RulesGovClient rulesClient = null;
	private CoreGovClient coreClient = null;
	// Kept so that publishRulesFromURL can resolve each rule's url through getSourceURL.
	private Configuration conf = null;

	static {
		try {
			// Runs once when the class loads and registers the generic model and rules object
			// factories with the shared JSON context, so that later marshall and unmarshall calls
			// can map these types; if registration fails, the class cannot initialise and no
			// instance can be created.
			JSONJAXBContext.getInstance().addOtherObjectFactory(
					new Class<?>[] { ObjectFactory.class, fr.belmerix.gind.gov.rules_gov.ObjectFactory.class });
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	public RulesResource(Configuration conf) {
		this.rulesClient = new RulesGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_rules"));
		this.coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
		this.conf = conf;
	}

	@GET
	@Path("/getRules")
	public GJaxbGetRulesResponse getRules(@Auth(required = true) GJaxbUser user) throws Exception {

		try {
			assert user != null && user.getPassword() != null;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		// The request is sent with no fields set, so the rules service alone decides which rules
		// come back.
		return rulesClient.getRules(new GJaxbGetRules());
	}

	@GET
	@Path("/getRulesGames")
	public GJaxbGetRulesGamesResponse getRulesGames(@Auth(required = true) GJaxbUser user) throws Exception {

		try {
			assert user != null && user.getPassword() != null;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		return rulesClient.getRulesGames(new GJaxbGetRulesGames());
	}

	@POST
	@Path("/publishRulesFromURL")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String publishRulesFromURL(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		System.out.println("*********************************** publishRulesFromURL");

		// This read is outside any try, so a body without "rules" fails in the loop below with a
		// NullPointerException instead of the collected error text.
		List<Map<String, Object>> rules = (List<Map<String, Object>>) jsonObject.get("rules");
		String collaborationName = (String) jsonObject.get("currentCollaborationName");
		String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");

		String validMessage = "";
		String errorMessage = "";
		// Each rule is tried on its own. A failure is appended to errorMessage and the loop moves
		// on, so the other rules are still published.
		for (Map<String, Object> ruleJson : rules) {

			try {

				System.out.println("1 - ruleJson = " + ruleJson);

				// The rule's url is resolved through the configuration, and the document behind it
				// is unmarshalled straight into a publish request.
				GJaxbPublishRules request = SOAJAXBContext.getInstance()
						.unmarshallDocument(conf.getSourceURL(ruleJson.get("url").toString()), GJaxbPublishRules.class);

				request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgespaceName);

				rulesClient.publishRules(request);
				// This line is reached only when publishing succeeded, so validMessage lists just
				// the rules the service accepted.
				validMessage += "rule '" + ruleJson.get("name").toString() + "' loaded!!!\n";
			} catch (Exception e) {
				errorMessage += "Error on rule: " + ruleJson.get("name") + " => " + e.getMessage() + "\n";
			}
		}

		// A single failure makes the whole call answer 500 with all collected errors, while the
		// successful rules stay published. For rules A and B where B fails, A is published and the
		// message reads "Error on rule: B => ...".
		if (!errorMessage.trim().isEmpty()) {
			throw new GindWebApplicationException(new Exception(errorMessage), Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		} else {
			JSONObject resp = new JSONObject();
			resp.put("message", validMessage);
			return resp.toString();
		}
	}

	@POST
	@Path("/publishRules")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public String publishRules(@Auth(required = true) GJaxbUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail,
			@QueryParam("data") String data) throws Exception {

		String json = null;
		try {

			System.out.println("is         = " + is);
			System.out.println("fileDetail = " + fileDetail);
			System.out.println("data       = " + data);

			// This is checked only with assertions enabled; otherwise a null data makes the
			// JSONObject constructor below throw, and that is wrapped as a 500.
			assert data != null : "Collaboration data must be set!!!";

			JSONObject jsonData = new JSONObject(data);
			System.out.println("jsonData = " + jsonData);
			String collaborationName = (String) jsonData.get("currentCollaborationName");
			String knowledgespaceName = (String) jsonData.get("currentKnowledgeSpaceName");

			DocumentBuilder builder = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder();
			// Every external entity or DTD that the upload refers to resolves to empty input, so
			// parsing reads nothing beyond the uploaded stream.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc = builder.parse(new BufferedInputStream(is));
			System.out.println("doc = " + doc);

			GJaxbPublishRules request = SOAJAXBContext.getInstance().unmarshallDocument(doc, GJaxbPublishRules.class);

			request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgespaceName);

			GJaxbPublishRulesResponse response = rulesClient.publishRules(request);
			json = JSONJAXBContext.getInstance().marshallAnyElement(response);

			System.out.println("2 - json rules response = \n" + json);

			return json;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	@POST
	@Path("/publishRulesFromJaxb")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String publishRulesForJaxb(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {

		String json = null;
		try {

			String publishRulesString = (String) jsonObject.get("publishRules");
			String collaborationName = (String) jsonObject.get("currentCollaborationName");
			String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");

			System.out.println("publishRulesString:\n" + publishRulesString);
			JSONTokener tokener = new JSONTokener(publishRulesString);
			// The string is parsed only to print it indented, but this also makes malformed JSON
			// fail here with a JSONException before unmarshalling.
			JSONObject finalResult = new JSONObject(tokener);
			System.out.println(finalResult.toString(4));

			GJaxbPublishRules publishRules = JSONJAXBContext.getInstance()
					.unmarshall(publishRulesString.replace("\\/", "/").replace("\\\"", "'"), GJaxbPublishRules.class);

			publishRules.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			publishRules.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			publishRules.getSelectedKnowledgeSpace().setKnowledgeName(knowledgespaceName);

			GJaxbPublishRulesResponse response = rulesClient.publishRules(publishRules);
			json = JSONJAXBContext.getInstance().marshallAnyElement(response);

			System.out.println("2 - json rules response = \n" + json);

			return json;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	@POST
	@Path("/deleteRule")
	public void deleteRule(@Auth(required = true) GJaxbUser user, GJaxbRule rule) throws Exception {

		try {
			assert user != null && user.getPassword() != null;

			GJaxbUnpublishRules request = new GJaxbUnpublishRules();
			// The unpublish request holds a list, and this endpoint always sends exactly one rule.
			request.getRule().add(rule);
			// The caller's credentials travel as an AES-encrypted "email:password" string; for
			// user "u" with password "pw", the plain text is "u:pw".
			request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));

			rulesClient.unpublishRules(request);
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	@POST
	@Path("/applyRule")
	public String applyRule(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		String json = null;
		try {

			assert user != null && user.getPassword() != null;

			String collaborationName = (String) jsonObject.get("currentCollaborationName");
			String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");
			String query = (String) jsonObject.get("query");

			GJaxbQuery request = new GJaxbQuery();
			request.setQuery(query);
			// The core service has its own knowledge-space type, hence the fully qualified name
			// next to the imported rules one.
			request.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgespaceName);

			GJaxbQueryResponse response = coreClient.query(request);
			json = JSONJAXBContext.getInstance().marshallAnyElement(response.getSingle().getGenericModel());

			System.out.println("2 - json rules response = \n" + json);

			return json;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}
}
