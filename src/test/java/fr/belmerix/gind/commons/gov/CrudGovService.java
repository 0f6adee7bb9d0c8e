package fr.belmerix.gind.commons.gov;

import fr.belmerix.gind.commons.gov.resources.AbstractCRUDResource;
import fr.belmerix.gind.commons.gov.resources.ModelsResource;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.setup.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.xml.namespace.QName;

/** A service built on CommonsGovService, as other services are: a CRUD resource for tasks, and a models interceptor. */
public class CrudGovService extends CommonsGovService {

	/**
	 * Static, so it outlives each service instance and is shared by the tests. Entries read
	 * "populate <knowledge space>" or "delete <node id>".
	 */
	static final List<String> INTERCEPTED = new ArrayList<String>();

	/**
	 * Exposes the CRUD routes of AbstractCRUDResource under /{genericApplication}/tasks, for the
	 * type named "Task".
	 */
	@Path("/{genericApplication}/tasks")
	public static class TaskResource extends AbstractCRUDResource {
		public TaskResource(Configuration conf) {
			super(conf, "Task");
		}
	}

	public CrudGovService() throws Exception {
	}

	@Override
	public void run(io.dropwizard.Configuration configuration, Environment environment) throws Exception {
		environment.jersey().register(new TaskResource(conf));
		super.run(configuration, environment);
		getCommonModelResource(environment).addInterceptors(new ModelsResource.PopulateInterceptor() {
			public QName usedForMetaModel() {
				return new QName("http://test/mm", "MM");
			}

			public void actionAfterDelete(GJaxbUser user, String collaborationName, String knowledgeSpaceName, GJaxbNode node) {
				INTERCEPTED.add("delete " + node.getId());
			}

			public Map<String, Object> modifyBeforePopulate(GJaxbUser user, String collaborationName, String knowledgeSpaceName,
					GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) {
				// Each populate is logged before the space is chosen, so the log shows the
				// request's space, never "moved".
				INTERCEPTED.add("populate " + knowledgeSpaceName);
				// a model with a node of role "moved" goes to the knowledge space "moved"
				return model.getNode().stream().anyMatch(node -> node.getRole().contains("moved")) ? Map.<String, Object>of("knowledgeSpaceName", "moved") : null;
			}

			public GJaxbGenericModel modifyAfterExtracting(GJaxbUser user, String collaborationName, String knowledgeSpaceName,
					GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) {
				// Every extracted node gets the role "extracted" appended after its own roles,
				// which ModelsResourceTest expects after task and root.
				model.getNode().forEach(node -> node.getRole().add("extracted"));
				return model;
			}
		});
	}
}
