/*
 * Answers authenticated GET calls on /{genericApplication}/context with the context map given at
 * construction, written as a JSON object.
 */
package fr.belmerix.gind.generic.application.resources;

import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.Application;
import io.dropwizard.auth.Auth;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

/**
 * The context of the application (its usecases) for the web front end.
 */
@Path("/{genericApplication}/context")
@Produces(MediaType.APPLICATION_JSON)
public class ApplicationContextResource {

	private Map<String, Object> context = null;

	public ApplicationContextResource(Application<?> application, Map<String, Object> context, Configuration conf) {
		this.context = context;
	}

	@GET
	public String getContext(@Auth(required = true) GJaxbUser user) {
		// The map itself is kept, not copied, so changes its owner makes after construction show
		// in later answers; @Auth(required = true) turns anonymous calls away before this runs.
		return new JSONObject(context).toString();
	}
}
