/*
 * Dispatches each POSTed XML request by the path it arrives on and the local name of its root
 * element to the method of the same name. Knowledge spaces, collaborations, rule games, CEP rules
 * and stored documents live in maps shared by all requests. Knowledge spaces and CEP rule sets are
 * keyed by "collaboration/knowledge space" and created on first use, so reading an unknown space
 * gives an empty one, not an error. A failure inside an operation answers 500 with its message;
 * any other failure answers 400.
 */
package fr.belmerix.gind.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.belmerix.gind.cep.GJaxbDeploy;
import fr.belmerix.gind.cep.GJaxbDeployResponse;
import fr.belmerix.gind.cep.GJaxbDeployResult;
import fr.belmerix.gind.cep.GJaxbGetRule;
import fr.belmerix.gind.cep.GJaxbGetRuleResponse;
import fr.belmerix.gind.cep.GJaxbListRules;
import fr.belmerix.gind.cep.GJaxbListRulesResponse;
import fr.belmerix.gind.cep.GJaxbUndeploy;
import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.data.ceprules.GJaxbCepRule;
import fr.belmerix.gind.gov.collaboration_gov.*;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGames;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesGamesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbGetRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRules;
import fr.belmerix.gind.gov.rules_gov.GJaxbPublishRulesResponse;
import fr.belmerix.gind.gov.rules_gov.GJaxbRule;
import fr.belmerix.gind.gov.rules_gov.GJaxbRulesGame;
import fr.belmerix.gind.gov.rules_gov.GJaxbUnpublishRules;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.storage.GJaxbPut;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Stand-in backend, for development and tests: the governance services (core, models,
 * collaborations, rules, neo4j), the storage service and the rules manager of the interpretation
 * (CEP) engine are servers outside this project. This program serves all of them on one port, as
 * the clients call them (a request element POSTed as XML, the response element answered), and
 * keeps everything in memory. Usage: StandInBackend [port], 9090 by default.
 */
public class StandInBackend {

	private static final Map<String, String> PACKAGES = new HashMap<String, String>();

	static {
		PACKAGES.put("/gov_core", "fr.belmerix.gind.gov.core_gov");
		PACKAGES.put("/gov_models", "fr.belmerix.gind.gov.models_gov");
		PACKAGES.put("/gov_collaborations", "fr.belmerix.gind.gov.collaboration_gov");
		PACKAGES.put("/gov_rules", "fr.belmerix.gind.gov.rules_gov");
		PACKAGES.put("/gov_neo4j", "fr.belmerix.gind.neo4j");
		PACKAGES.put("/storage", "fr.belmerix.gind.storage");
		PACKAGES.put("/lowLevelInterpretationManager", "fr.belmerix.gind.cep");
	}

	private static final Pattern QUERY = Pattern.compile(
			"(?is)\\s*match\\s*\\(\\s*n\\s*((?::\\s*(?:`(?:[^`]|``)*`|\\w+)\\s*)*)\\)\\s*(?:where\\s+(.*)\\s+)?return\\s+n\\s*;?\\s*");
	private static final Pattern LABEL = Pattern.compile("`((?:[^`]|``)*)`|(\\w+)");
	private static final Pattern CONDITION = Pattern.compile("(?i)\\s*n\\.(\\w+)\\s*=~\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*(OR\\s+|$)");

	/** The nodes and edges of a knowledge space, and the ids of its frozen nodes. */
	private static class KnowledgeSpace {
		final Map<String, GJaxbNode> nodes = new LinkedHashMap<String, GJaxbNode>();
		final Map<String, GJaxbEdge> edges = new LinkedHashMap<String, GJaxbEdge>();
		final Set<String> frozen = new HashSet<String>();
	}

	private final Map<String, KnowledgeSpace> spaces = new HashMap<String, KnowledgeSpace>();
	private final Map<String, GJaxbCollaboration> collaborations = new LinkedHashMap<String, GJaxbCollaboration>();
	private final Map<String, GJaxbRulesGame> rulesGames = new LinkedHashMap<String, GJaxbRulesGame>();
	private final Map<String, Map<QName, GJaxbCepRule>> cepRules = new HashMap<String, Map<QName, GJaxbCepRule>>();
	private final Map<String, List<Element>> storage = new HashMap<String, List<Element>>();

	private final HttpServer server;

	public StandInBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		for (String path : PACKAGES.keySet()) {
			server.createContext(path, this::handle);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInBackend backend = new StandInBackend(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		backend.start();
		System.out.println("Stand-in backend listening on port " + backend.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Calls the method named as the request's root element, with the request read into its GJaxb class. */
	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer = "";
		try {
			if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
				throw new IllegalArgumentException("no such service");
			}
			Document document = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(exchange.getRequestBody());
			String operation = document.getDocumentElement().getLocalName();
			Class<?> requestClass = Class.forName(PACKAGES.get(exchange.getHttpContext().getPath()) + ".GJaxb"
					+ Character.toUpperCase(operation.charAt(0)) + operation.substring(1));
			Object response = getClass().getDeclaredMethod(operation, requestClass)
					.invoke(this, SOAJAXBContext.getInstance().unmarshallDocument(document, requestClass));
			if (response != null) {
				answer = SOAJAXBContext.getInstance().marshallAnyElement(response);
			}
		} catch (InvocationTargetException e) {
			status = 500;
			answer = e.getCause().getMessage();
		} catch (Exception e) {
			status = 400;
			answer = "Unknown request on " + exchange.getHttpContext().getPath() + ": " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private KnowledgeSpace space(String collaborationName, String knowledgeName) {
		return spaces.computeIfAbsent(collaborationName + "/" + knowledgeName, key -> new KnowledgeSpace());
	}

	// ---------------------------------------------------------------- core and neo4j

	/** The nodes of the space that a query of the form "match (n:L1:L2...) [where n.f =~ 're' [OR ...]] return n" selects. */
	private List<GJaxbNode> match(String collaborationName, String knowledgeName, String query) {
		// Only this one query form is accepted and any other is refused, unlike Neo4j's Cypher,
		// which also takes relationships, other variables and clauses. Each label must be among
		// the node's roles, its type's local name, the collaboration name and the space name.
		// Conditions, on the same field or on different fields, are joined by OR only.
		Matcher matcher = QUERY.matcher(query == null ? "" : query);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Query not supported by the stand-in backend: " + query);
		}
		List<String> labels = new ArrayList<String>();
		Matcher label = LABEL.matcher(matcher.group(1));
		while (label.find()) {
			labels.add(label.group(1) != null ? label.group(1).replace("``", "`") : label.group(2));
		}
		Map<String, List<Pattern>> conditions = new LinkedHashMap<String, List<Pattern>>();
		if (matcher.group(2) != null) {
			Matcher condition = CONDITION.matcher(matcher.group(2));
			int end = 0;
			while (condition.find() && condition.start() == end) {
				end = condition.end();
				conditions.computeIfAbsent(condition.group(1), field -> new ArrayList<Pattern>())
						.add(Pattern.compile(condition.group(2).replaceAll("\\\\(.)", "$1")));
				if (condition.group(3).isEmpty()) {
					break;
				}
			}
			if (end != matcher.group(2).length()) {
				throw new IllegalArgumentException("Query not supported by the stand-in backend: " + query);
			}
		}
		List<GJaxbNode> selected = new ArrayList<GJaxbNode>();
		for (GJaxbNode node : space(collaborationName, knowledgeName).nodes.values()) {
			Set<String> nodeLabels = new HashSet<String>(node.getRole());
			nodeLabels.addAll(Arrays.asList(collaborationName, knowledgeName));
			if (node.getType() != null) {
				nodeLabels.add(node.getType().getLocalPart());
			}
			Map<String, Object> fields = fields(node);
			boolean where = conditions.isEmpty() || conditions.entrySet().stream().anyMatch(condition -> condition.getValue().stream()
					.anyMatch(regex -> values(fields.get(condition.getKey())).stream().anyMatch(value -> regex.matcher(value).matches())));
			if (nodeLabels.containsAll(labels) && where) {
				selected.add(node);
			}
		}
		return selected;
	}

	private static List<String> values(Object field) {
		if (field == null) {
			return new ArrayList<String>();
		}
		return field instanceof List ? ((List<?>) field).stream().map(String::valueOf).collect(Collectors.toList())
				: Arrays.asList(field.toString());
	}

	/** The fields of a node in a query: id, role and its properties. */
	private static Map<String, Object> fields(GJaxbNode node) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("id", node.getId());
		fields.put("role", node.getRole());
		for (GJaxbNode.Property property : node.getProperty()) {
			fields.put(property.getName(), property.getValue());
		}
		return fields;
	}

	GJaxbQueryResponse query(fr.belmerix.gind.gov.core_gov.GJaxbQuery request) {
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		response.setSingle(new GJaxbQueryResponse.Single());
		response.getSingle().setGenericModel(new GJaxbGenericModel());
		response.getSingle().getGenericModel().getNode().addAll(match(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName(), request.getQuery()));
		return response;
	}

	fr.belmerix.gind.neo4j.GJaxbQueryResponse query(fr.belmerix.gind.neo4j.GJaxbQuery request) {
		JSONArray nodes = new JSONArray();
		for (GJaxbNode node : match(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName(), request.getQuery())) {
			nodes.put(new JSONObject(fields(node)).put("type", String.valueOf(node.getType())));
		}
		fr.belmerix.gind.neo4j.GJaxbQueryResponse response = new fr.belmerix.gind.neo4j.GJaxbQueryResponse();
		response.setJsonResponse(nodes.toString());
		return response;
	}

	GJaxbGetNodeResponse getNode(GJaxbGetNode request) {
		GJaxbGetNodeResponse response = new GJaxbGetNodeResponse();
		response.setNode(space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName()).nodes.get(request.getId()));
		return response;
	}

	GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode request) {
		KnowledgeSpace space = space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName());
		GJaxbRemoveNodeResponse response = new GJaxbRemoveNodeResponse();
		response.setNode(space.nodes.remove(request.getId()));
		if (response.getNode() == null) {
			throw new IllegalArgumentException("No node '" + request.getId() + "' in this knowledge space");
		}
		space.edges.values().removeIf(edge -> request.getId().equals(edge.getSource()) || request.getId().equals(edge.getTarget()));
		return response;
	}

	Object removeEdge(GJaxbRemoveEdge request) {
		if (space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName()).edges.remove(request.getId()) == null) {
			throw new IllegalArgumentException("No edge '" + request.getId() + "' in this knowledge space");
		}
		return null;
	}

	// ---------------------------------------------------------------- models

	Object publishModel(GJaxbPublishModel request) throws Exception {
		KnowledgeSpace space = space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName());
		for (GJaxbNode node : request.getGenericModel().getNode()) {
			if (node.getId() == null) {
				node.setId(UUID.randomUUID().toString());
			}
			GJaxbNode old = space.nodes.get(node.getId());
			if (space.frozen.contains(node.getId()) && !SOAJAXBContext.getInstance().marshallAnyElement(old)
					.equals(SOAJAXBContext.getInstance().marshallAnyElement(node))) {
				throw new IllegalStateException("The node '" + node.getId() + "' is frozen: it can't be changed");
			}
		}
		for (GJaxbNode node : request.getGenericModel().getNode()) {
			space.nodes.put(node.getId(), node);
		}
		for (GJaxbEdge edge : request.getGenericModel().getEdge()) {
			if (edge.getId() == null) {
				edge.setId(UUID.randomUUID().toString());
			}
			space.edges.put(edge.getId(), edge);
		}
		return null;
	}

	GJaxbExtractModelResponse extractModel(GJaxbExtractModel request) {
		KnowledgeSpace space = space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName());
		Set<QName> types = new HashSet<QName>(request.getEffectiveMetaModel().getConcept());
		types.addAll(request.getEffectiveMetaModel().getRelation());
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.setFromMetaModel(request.getEffectiveMetaModel().getName());
		space.nodes.values().stream().filter(node -> types.contains(node.getType())).forEach(model.getNode()::add);
		space.edges.values().stream().filter(edge -> types.contains(edge.getType())).forEach(model.getEdge()::add);
		GJaxbExtractModelResponse response = new GJaxbExtractModelResponse();
		response.setGenericModel(model);
		return response;
	}

	GJaxbFreezeModelResponse freezeModel(GJaxbFreezeModel request) {
		KnowledgeSpace space = space(request.getSelectedKnowledgeSpace().getCollaborationName(),
				request.getSelectedKnowledgeSpace().getKnowledgeName());
		GJaxbFreezeModelResponse response = new GJaxbFreezeModelResponse();
		if (request.getGenericModel() == null) {
			response.getFrozenNodeId().addAll(space.nodes.keySet());
		} else {
			request.getGenericModel().getNode().stream().map(GJaxbNode::getId).filter(space.nodes::containsKey)
					.forEach(response.getFrozenNodeId()::add);
		}
		space.frozen.addAll(response.getFrozenNodeId());
		return response;
	}

	// ---------------------------------------------------------------- collaborations

	GJaxbCreateCollaborationResponse createCollaboration(GJaxbCreateCollaboration request) throws Exception {
		GJaxbCollaboration collaboration = request.getCollaboration();
		collaboration.setId(UUID.randomUUID().toString());
		String creator = new AES().decrypt(request.getAuthInfo()).split(":")[0];
		if (!collaboration.getUser().contains(creator)) {
			collaboration.getUser().add(creator);
		}
		collaborations.put(collaboration.getId(), collaboration);
		GJaxbCreateCollaborationResponse response = new GJaxbCreateCollaborationResponse();
		response.setId(collaboration.getId());
		return response;
	}

	GJaxbUpdateCollaborationResponse updateCollaboration(GJaxbUpdateCollaboration request) {
		if (!collaborations.containsKey(request.getCollaboration().getId())) {
			throw new IllegalArgumentException("No collaboration of id '" + request.getCollaboration().getId() + "'");
		}
		collaborations.put(request.getCollaboration().getId(), request.getCollaboration());
		GJaxbUpdateCollaborationResponse response = new GJaxbUpdateCollaborationResponse();
		response.setId(request.getCollaboration().getId());
		return response;
	}

	GJaxbGetCollaborationsResponse getCollaborations(GJaxbGetCollaborations request) {
		GJaxbGetCollaborationsResponse response = new GJaxbGetCollaborationsResponse();
		response.getCollaboration().addAll(collaborations.values());
		return response;
	}

	Object removeCollaboration(GJaxbRemoveCollaboration request) {
		collaborations.values().removeIf(collaboration -> collaboration.getName().equals(request.getCollaborationName()));
		return null;
	}

	GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration request) {
		GJaxbGetCollaborationResponse response = new GJaxbGetCollaborationResponse();
		response.setCollaboration(collaborations.get(request.getId()));
		return response;
	}

	GJaxbFindCollaborationByNameResponse findCollaborationByName(GJaxbFindCollaborationByName request) {
		GJaxbFindCollaborationByNameResponse response = new GJaxbFindCollaborationByNameResponse();
		collaborations.values().stream().filter(collaboration -> collaboration.getName().equals(request.getName())).findFirst()
				.ifPresent(response::setCollaboration);
		return response;
	}

	GJaxbFindCollaborationsByUserEmailResponse findCollaborationsByUserEmail(GJaxbFindCollaborationsByUserEmail request) {
		GJaxbFindCollaborationsByUserEmailResponse response = new GJaxbFindCollaborationsByUserEmailResponse();
		collaborations.values().stream().filter(collaboration -> collaboration.getUser().contains(request.getEmail()))
				.forEach(response.getCollaboration()::add);
		return response;
	}

	// ---------------------------------------------------------------- governance rules

	GJaxbPublishRulesResponse publishRules(GJaxbPublishRules request) {
		GJaxbRulesGame game = request.getRulesGame();
		rulesGames.put(request.getSelectedKnowledgeSpace().getCollaborationName() + "/"
				+ request.getSelectedKnowledgeSpace().getKnowledgeName() + "/" + game.getName(), game);
		GJaxbPublishRulesResponse response = new GJaxbPublishRulesResponse();
		game.getRule().stream().map(GJaxbRule::getName).forEach(response.getRuleName()::add);
		return response;
	}

	GJaxbGetRulesResponse getRules(GJaxbGetRules request) {
		GJaxbGetRulesResponse response = new GJaxbGetRulesResponse();
		rulesGames.values().forEach(game -> response.getRule().addAll(game.getRule()));
		return response;
	}

	GJaxbGetRulesGamesResponse getRulesGames(GJaxbGetRulesGames request) {
		GJaxbGetRulesGamesResponse response = new GJaxbGetRulesGamesResponse();
		response.getRulesGame().addAll(rulesGames.values());
		return response;
	}

	Object unpublishRules(GJaxbUnpublishRules request) {
		Set<String> names = request.getRule().stream().map(GJaxbRule::getName).collect(Collectors.toSet());
		rulesGames.values().forEach(game -> game.getRule().removeIf(rule -> names.contains(rule.getName())));
		return null;
	}

	// ---------------------------------------------------------------- interpretation rules

	private Map<QName, GJaxbCepRule> cepRules(String collaborationName, String knowledgeSpaceName) {
		return cepRules.computeIfAbsent(collaborationName + "/" + knowledgeSpaceName, key -> new LinkedHashMap<QName, GJaxbCepRule>());
	}

	GJaxbDeployResponse deploy(GJaxbDeploy request) {
		GJaxbDeployResponse response = new GJaxbDeployResponse();
		response.setDeployResult(new GJaxbDeployResult());
		for (GJaxbCepRule rule : request.getCepRules().getCepRule()) {
			cepRules(request.getCollaborationName(), request.getKnowledgeSpaceName()).put(rule.getName(), rule);
			response.getDeployResult().getRuleQName().add(rule.getName());
		}
		return response;
	}

	GJaxbListRulesResponse listRules(GJaxbListRules request) {
		GJaxbListRulesResponse response = new GJaxbListRulesResponse();
		response.getRuleQName().addAll(cepRules(request.getCollaborationName(), request.getKnowledgeSpaceName()).keySet());
		return response;
	}

	GJaxbGetRuleResponse getRule(GJaxbGetRule request) {
		GJaxbGetRuleResponse response = new GJaxbGetRuleResponse();
		response.setCepRule(cepRules(request.getCollaborationName(), request.getKnowledgeSpaceName()).get(request.getRuleName()));
		return response;
	}

	Object undeploy(GJaxbUndeploy request) {
		cepRules.values().forEach(rules -> rules.keySet().removeAll(request.getRequest().getRuleQName()));
		return null;
	}

	// ---------------------------------------------------------------- storage

	Object put(GJaxbPut request) {
		Element document = (Element) request.getAny();
		storage.computeIfAbsent(request.getCollection(), collection -> new ArrayList<Element>()).add(document);
		System.out.println("Stored in '" + request.getCollection() + "': "
				+ ((DOMImplementationLS) document.getOwnerDocument().getImplementation()).createLSSerializer().writeToString(document));
		return null;
	}
}
