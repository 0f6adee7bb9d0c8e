/*
 * Generic JSON endpoints to create, read, update, delete and list graph nodes inside a chosen
 * collaboration and knowledge space, delegating to two governance clients. Each endpoint reads
 * collaborationName and knowledgeSpaceName from the request map and refuses the call when either
 * is missing. It then sends the caller's "email:password" pair, AES-encrypted, as the auth info.
 * Writes go through the models client, publishing a generic model that holds one node decrypted
 * from the request. Reads, removals and listing go through the core client, and node payloads
 * travel AES-encrypted in both directions. The role given by a subclass is the node label used
 * when listing.
 */
package fr.belmerix.gind.commons.gov.resources;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindPredefinedBusinessApplicationException;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;

@Produces(MediaType.APPLICATION_JSON)
public abstract class AbstractCRUDResource {

	private static Logger LOG = Logger.getLogger(AbstractCRUDResource.class.getName());

	private ModelsGovClient modelsClient = null;
	private CoreGovClient coreClient = null;
	/**
	 * The node label spliced into the getAll query, fixed once by the subclass constructor.
	 */
	private String role = null;

	public AbstractCRUDResource(Configuration conf, String role) {
		// If the governance value is ".../gov", this client targets ".../gov_models".
		// String.replace changes every "/gov" substring, so an earlier "/gov" in the path is
		// rewritten too. A missing governance property makes this line throw a
		// NullPointerException.
		modelsClient = new ModelsGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_models"));
		coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
		this.role = role;
	}

	@POST
	@Path("/create")
	public String create(@Auth(required = false) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		JSONObject resp = new JSONObject();

		System.out.println("user = " + user);
		try {

			// Get selected knowledge space
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			// Both names are needed to address the knowledge space, and the French message asks
			// the user to select or create a project first. Because the check sits inside the try,
			// the client receives it wrapped as a 500 error.
			if (collaborationName == null || knowledgeSpaceName == null) {
				throw new GindPredefinedBusinessApplicationException("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!");
			}

			String encryptedItem = (String) jsonObject.get("encryptedItem");
			System.out.println("encryptedItem:\n" + encryptedItem);
			String item = new AES().decrypt(encryptedItem);
			// The decrypted text is the bare node object, so it is wrapped as the value of a
			// "node" key before being unmarshalled into GJaxbNode.
			GJaxbNode node = JSONJAXBContext.getInstance().unmarshall("{ \"node\": " + item + " }", GJaxbNode.class);
			// This overwrites any id the client sent, so create always yields a new id; update
			// skips this step.
			node.setId(UUID.randomUUID().toString());

			GJaxbGenericModel genericModel = new GJaxbGenericModel();
			genericModel.getNode().add(node);
			
			GJaxbPublishModel requestPublish = new GJaxbPublishModel();
			// The auth info is the AES-encrypted "email:password" string, built the same way in
			// every method of this class.
			requestPublish.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			requestPublish.setGenericModel(genericModel);
			requestPublish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			requestPublish.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			requestPublish.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			modelsClient.publishModel(requestPublish);

			// The id is read back from the model rather than from the publish call, so it is the
			// UUID set above.
			resp.put("itemId", genericModel.getNode().get(0).getId());
		} catch (Exception e) {
			// Every failure in the try, including the missing-space check, is rethrown as a web
			// exception with status 500, tagged with the current method.
			throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		System.out.println("resp: " + resp.toString());
		return resp.toString();
	}

	@POST
	@Path("/get")
	public String get(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		JSONObject resp = new JSONObject();

		System.out.println("user = " + user);
		try {
			// Get selected knowledge space
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (collaborationName == null || knowledgeSpaceName == null) {
				throw new GindPredefinedBusinessApplicationException("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!");
			}

			String id = (String) jsonObject.get("id");
			GJaxbGetNode request = new GJaxbGetNode();
			request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			// Uses the core service's own GJaxbSelectedKnowledgeSpace type, which differs from the
			// models type imported above, hence the fully qualified name.
			request.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			request.setId(id);
			GJaxbGetNodeResponse response = coreClient.getNode(request);
			if (response != null && response.getNode() != null) {
				resp.put("encryptedNode", new AES().encrypt(JSONJAXBContext.getInstance().marshallAnyElement(response.getNode())));
			}

		} catch (Exception e) {
			throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return resp.toString();
	}

	@POST
	@Path("/update")
	public String update(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		JSONObject resp = new JSONObject();

		System.out.println("user = " + user);
		try {
			// Get selected knowledge space
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (collaborationName == null || knowledgeSpaceName == null) {
				throw new GindPredefinedBusinessApplicationException("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!");
			}

			String encryptedItem = (String) jsonObject.get("encryptedItem");
			System.out.println("encryptedItem:\n" + encryptedItem);
			String item = new AES().decrypt(encryptedItem);
			GJaxbNode node = JSONJAXBContext.getInstance().unmarshall("{ \"node\": " + item + " }", GJaxbNode.class);
			GJaxbGenericModel genericModel = new GJaxbGenericModel();
			genericModel.getNode().add(node);
			GJaxbPublishModel requestPublish = new GJaxbPublishModel();
			requestPublish.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			requestPublish.setGenericModel(genericModel);
			requestPublish.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			requestPublish.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			requestPublish.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			modelsClient.publishModel(requestPublish);

			// Without the UUID step, this is whatever id the client put in the item, possibly
			// null.
			resp.put("itemId", genericModel.getNode().get(0).getId());
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		System.out.println("resp: " + resp.toString());
		return resp.toString();
	}

	@POST
	@Path("/delete")
	public String delete(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		JSONObject resp = new JSONObject();

		System.out.println("user = " + user);
		try {
			// Get selected knowledge space
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (collaborationName == null || knowledgeSpaceName == null) {
				throw new GindPredefinedBusinessApplicationException("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!");
			}

			String id = (String) jsonObject.get("id");
			GJaxbRemoveNode request = new GJaxbRemoveNode();
			request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			request.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			request.setId(id);
			GJaxbRemoveNodeResponse response = coreClient.removeNode(request);
			if (response != null && response.getNode() != null) {
				resp.put("id", response.getNode().getId());
			}

		} catch (Exception e) {
			throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return resp.toString();
	}

	@POST
	@Path("/getAll")
	public String getAll(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		JSONObject resp = new JSONObject();

		System.out.println("user = " + user);
		try {
			// Get selected knowledge space
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (collaborationName == null || knowledgeSpaceName == null) {
				throw new GindPredefinedBusinessApplicationException("Vous devez sélectionner un projet existant ou créer un nouveau projet avant de créer des concepts!!!");
			}

			GJaxbQuery query = new GJaxbQuery();
			query.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
			query.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			// The role is concatenated into the query text as the label; for example, role
			// "Concept" gives match (n:Concept) return n;.
			query.setQuery("match (n:" + role + ") return n;");
			GJaxbQueryResponse queryResponse = coreClient.query(query);
			// Only the single-result part of the response is read; when it is absent, the response
			// is {}.
			if (queryResponse != null && queryResponse.getSingle() != null) {
				String buffer = JSONJAXBContext.getInstance().marshallAnyElement(queryResponse.getSingle().getGenericModel());
				System.out.println("\n\n++++++++++++++++++++++++++++++++++++++++++\nbuffer:\n" + buffer + "\n+++++++++++++++++++++++++++++++\n\n");
				resp.put("encryptedModel", new AES().encrypt(buffer));
			}
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		return resp.toString();
	}
}
