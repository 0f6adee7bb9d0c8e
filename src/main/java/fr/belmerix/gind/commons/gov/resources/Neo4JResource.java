/*
 * Forwards a query from an authenticated web request to a Neo4j-backed governance service and
 * returns its JSON answer. The constructor derives the service address once from configuration.
 * Each POST to /query copies the query text and the collaboration and knowledge-space names from
 * the JSON body into a GJaxbQuery, sends it through the shared client and returns the response's
 * JSON string unchanged.
 */
package fr.belmerix.gind.commons.gov.resources;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.gov.core.client.Neo4JClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;
import fr.belmerix.gind.neo4j.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/{genericApplication}/neo4j")
public class Neo4JResource {

	private Neo4JClient neo4jClient = null;

	public Neo4JResource(Configuration conf) {
		this.neo4jClient = new Neo4JClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_neo4j"));
	}

	@POST
	@Path(value = "/query")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public String query(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
		// This is checked only when the JVM runs with assertions enabled.
		assert user != null && user.getPassword() != null;
		GJaxbQueryResponse response = null;

		try {
			String queryString = (String) jsonObject.get("query");
			String collaborationName = (String) jsonObject.get("collaborationName");
			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");

			System.out.println("queryString:\n" + queryString);

			GJaxbQuery query = new GJaxbQuery();
			query.setQuery(queryString);
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

			response = neo4jClient.query(query);
		} catch (Exception e) {
			// Any failure, such as a non-string value under one of the three keys, reaches the
			// caller as a 500 error.
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		String json = response.getJsonResponse();
		System.out.println("AVANT:\n" + json);

		return json;
	}
}
