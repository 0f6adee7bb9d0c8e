/*
 * Starts a web service named "gov" on top of the users service. When the framework calls run, it
 * registers the governance REST resources with Jersey, stores the use cases as JSON under
 * "usecases" in the shared context map, and only then hands over to the parent's run. The
 * constructor's context map goes to the parent, and run passes that same context on to the
 * application-context and collaboration resources. A default ModelsResource is added only when no
 * ModelsResource instance is already registered, so earlier setup can supply its own.
 */
package fr.belmerix.gind.commons.gov;

import fr.belmerix.gind.commons.gov.resources.CollaborationResource;
import fr.belmerix.gind.commons.gov.resources.CoreResource;
import fr.belmerix.gind.commons.gov.resources.InterpretationRulesResource;
import fr.belmerix.gind.commons.gov.resources.ModelsResource;
import fr.belmerix.gind.commons.gov.resources.Neo4JResource;
import fr.belmerix.gind.commons.gov.resources.RulesResource;
import fr.belmerix.gind.generic.application.resources.ApplicationContextResource;
import fr.belmerix.gind.users.UsersService;

import io.dropwizard.Configuration;
import io.dropwizard.setup.Environment;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class CommonsGovService extends UsersService {

	private static Logger LOG = Logger.getLogger(CommonsGovService.class.getName());

	public static void main(String[] args) throws Exception {
		// With no command-line arguments this behaves as if launched with "server gov.yml".
		new CommonsGovService().run(args.length > 0 ? args : new String[] { "server", "gov.yml" });
	}

	public CommonsGovService() throws Exception {
		// The default constructor starts from an empty, mutable context map.
		this(new HashMap<String, Object>());
	}

	public CommonsGovService(Map<String, Object> context) throws Exception {
		super(context);
	}

	public String getName() {
		return "gov";
	}

	public String getShortPath() {
		return "/webjars/gind/gov/gov.html";
	}

	public String getMainRedirection() {
		return "Gov";
	}

	@Override
	public void run(Configuration configuration, Environment environment) throws Exception {

		// Registration of specific REST services available in this service
		environment.jersey().register(MultiPartFeature.class);
		environment.jersey().register(new ApplicationContextResource(application, context, conf));
		environment.jersey().register(new CoreResource(conf));
		environment.jersey().register(new Neo4JResource(conf));
		environment.jersey().register(new RulesResource(conf));
		environment.jersey().register(new CollaborationResource(conf, context));
		environment.jersey().register(new InterpretationRulesResource(conf));
		// The use cases are stored as a string, so readers of the context get serialized JSON text
		// rather than a JSON object.
		context.put("usecases", usecasesManager.getUsecasesInJSON().toString());

		// This check runs after the resources above are registered, and it scans every registered
		// singleton, so a ModelsResource added earlier in setup suppresses the default.
		if (!hasAlreadyModelResource(environment)) {
			LOG.info("No models ressource found. Set the default models resources: " + ModelsResource.class.getName());
			environment.jersey().register(new ModelsResource(conf));
		}

		// The parent's run comes last, after all of this service's resources are in place.
		super.run(configuration, environment);
	}

	/**
	 * Walks every registered singleton, printing each one and its class. It returns true at the
	 * first ModelsResource or subclass instance, and false if the loop finds none.
	 */
	public static boolean hasAlreadyModelResource(Environment env) {
		for (Object obj : env.jersey().getResourceConfig().getSingletons()) {
			System.out.println("obj: " + obj);
			System.out.println("obj.getClass(): " + obj.getClass());
			if (obj instanceof ModelsResource) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same scan as hasAlreadyModelResource but returns the first matching instance
	 * itself, or null when none is registered.
	 */
	public static ModelsResource getCommonModelResource(Environment env) {
		for (Object obj : env.jersey().getResourceConfig().getSingletons()) {
			System.out.println("obj: " + obj);
			System.out.println("obj.getClass(): " + obj.getClass());
			if (obj instanceof ModelsResource) {
				return (ModelsResource) obj;
			}
		}
		return null;
	}
}
