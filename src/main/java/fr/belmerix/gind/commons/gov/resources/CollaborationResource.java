/*
 * REST endpoints under /{genericApplication}/collaborations that turn JSON-map or plain-text
 * bodies into collaboration-service requests and pass them to the collaborations client. A
 * collaboration payload arrives as a JSON string under the "collaboration" key and is wrapped
 * under that key again before unmarshalling. Create, update and delete also send the user's
 * "email:password" pair, AES-encrypted, as auth info. The static block registers the
 * generic-model, metamodel and collaboration object factories with the singleton JSON-JAXB context
 * once, at class load, before any endpoint unmarshalls a GJaxbCollaboration.
 */
package fr.belmerix.gind.commons.gov.resources;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.gov.collaboration.client.CollaborationGovClient;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByName;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByNameResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmail;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmailResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborations;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationsResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaborationResponse;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

@Path("/{genericApplication}/collaborations")
@Produces(MediaType.APPLICATION_JSON)
public class CollaborationResource {

    private CollaborationGovClient collaborationsClient = null;

    private ModelsGovClient modelsClient = null;

    private CoreGovClient coreClient = null;

    private Map<String, Object> context = null;

    static {
        // Init JSON-JAXB context with the new modules
        try {
            // Registering the factories at class load makes the collaboration types known to the
            // context before the first request. If registration fails, the RuntimeException stops
            // the class from initializing, so no instance can be built.
            JSONJAXBContext.getInstance()
                    .addOtherObjectFactory(new Class[]{ObjectFactory.class,
                            fr.belmerix.gind.modeler.metamodel.ObjectFactory.class,
                            fr.belmerix.gind.gov.collaboration_gov.ObjectFactory.class});
        } catch (SOAException e) {
            throw new RuntimeException(e);
        }
    }

    public CollaborationResource(Configuration conf, Map<String, Object> context) {
        // Each client URL is the governance property with "/gov" replaced, here giving
        // ".../gov_collaborations"; the models and core clients below follow the same scheme.
        collaborationsClient = new CollaborationGovClient(
                ((String) conf.getProperties().get("governance")).replace("/gov", "/gov_collaborations"));
        modelsClient = new ModelsGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_models"));
        coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));

        // This keeps the very map the service passes in, the one it later fills with the
        // "usecases" entry.
        this.context = context;
    }

    @POST
    @Path("/createCollaboration")
    public String createCollaboration(@Auth(required = false) GJaxbUser user, Map<String, Object> jsonObject)
            throws Exception {

        GJaxbCreateCollaborationResponse response = null;
        try {
            System.out.println("user = " + user);
            System.out.println("jsonObject = " + jsonObject);
            String collabS = (String) jsonObject.get("collaboration");
            System.out.println("collabS = " + collabS);
            GJaxbCollaboration collaboration = JSONJAXBContext.getInstance()
                    .unmarshall("{ \"collaboration\" : " + collabS + "}", GJaxbCollaboration.class);

            GJaxbCreateCollaboration request = new GJaxbCreateCollaboration();
            request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
            request.setCollaboration(collaboration);
            response = collaborationsClient.createCollaboration(request);

        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // This runs outside the try, so it is reached only if the client call returned; response
        // is set by then.
        return response.getId();
    }

    @POST
    @Path("/updateCollaboration")
    public String updateCollaboration(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject)
            throws Exception {

        GJaxbUpdateCollaborationResponse response = null;

        try {

            // Java asserts run only when the JVM enables assertions (-ea). When one fails it
            // throws AssertionError, an Error rather than an Exception, so the catch below does
            // not wrap it.
            assert (user != null && user.getPassword() != null);
            System.out.println("user = " + user);
            String collabS = (String) jsonObject.get("collaboration");
            System.out.println("collabS = " + collabS);

            GJaxbCollaboration collaboration = JSONJAXBContext.getInstance()
                    .unmarshall("{ \"collaboration\" : " + collabS + "}", GJaxbCollaboration.class);

            GJaxbUpdateCollaboration request = new GJaxbUpdateCollaboration();
            request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
            request.setCollaboration(collaboration);
            response = collaborationsClient.updateCollaboration(request);

        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return response.getId();
    }

    @GET
    @Path("/getCollaborations")
    public GJaxbGetCollaborationsResponse getCollaborations(@Auth(required = true) GJaxbUser user) throws Exception {
        try {
            assert (user != null && user.getPassword() != null);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return collaborationsClient.getCollaborations(new GJaxbGetCollaborations());
    }

    @POST
    @Path("/deleteCollaboration")
    public void deleteCollaboration(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject)
            throws Exception {
        try {
            assert (user != null && user.getPassword() != null);
            String collabS = (String) jsonObject.get("collaboration");
            System.out.println("collabS = " + collabS);
            GJaxbCollaboration collaboration = JSONJAXBContext.getInstance()
                    .unmarshall("{ \"collaboration\" : " + collabS + "}", GJaxbCollaboration.class);

            GJaxbRemoveCollaboration request = new GJaxbRemoveCollaboration();
            request.setCollaborationName(collaboration.getName());
            request.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
            collaborationsClient.removeCollaboration(request);

        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @POST
    @Path("/getCollaboration")
    public GJaxbCollaboration getCollaboration(@Auth(required = true) GJaxbUser user, String id) throws Exception {
        GJaxbGetCollaborationResponse response = null;
        try {
            assert (user != null && user.getPassword() != null);
            System.out.println("id: " + id);
            GJaxbGetCollaboration request = new GJaxbGetCollaboration();
            request.setId(id);
            response = collaborationsClient.getCollaboration(request);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return response.getCollaboration();
    }

    @POST
    @Path("/findCollaborationByName")
    public GJaxbCollaboration findCollaborationByName(@Auth(required = true) GJaxbUser user, String name) throws Exception {
        try {
            assert (user != null && user.getPassword() != null);
            System.out.println("name: " + name);
            GJaxbFindCollaborationByName request = new GJaxbFindCollaborationByName();
            request.setName(name);
            GJaxbFindCollaborationByNameResponse response = collaborationsClient.findCollaborationByName(request);
            if (response.getCollaboration() == null) {
                return null;
            }
            return response.getCollaboration();
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @POST
    @Path("/findCollaborationByUserEmail")
    public GJaxbFindCollaborationsByUserEmailResponse findCollaborationByUserEmail(
            @Auth(required = true) GJaxbUser user, String email) throws Exception {

        GJaxbFindCollaborationsByUserEmail request = null;
        try {
            assert (user != null && user.getPassword() != null);
            request = new GJaxbFindCollaborationsByUserEmail();
            request.setEmail(email);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // The client call is outside the try, so errors from the service reach the caller
        // unwrapped rather than as a 500 web exception.
        return collaborationsClient.findCollaborationsByUserEmail(request);
    }
}
