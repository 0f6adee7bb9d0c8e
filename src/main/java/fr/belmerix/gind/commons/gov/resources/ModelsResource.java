/*
 * Exposes REST endpoints under "/{genericApplication}/models" that move generic models between
 * request JSON or remote documents and a governance service, and that remove or query graph
 * elements. Incoming models become JAXB objects and go to the private synchronize method. That
 * method runs the matching PopulateInterceptor hooks, optionally publishes the model, extracts it
 * back and queues attachment storage on a background thread. Collaboration and knowledge-space
 * names travel as StringBuffer objects, so a hook can rename the target space and the caller then
 * uses the new names for its freeze step. The interceptor list is shared by every request the
 * instance serves. Failures in each endpoint are rethrown as a GindWebApplicationException with
 * status 500.
 */
package fr.belmerix.gind.commons.gov.resources;

import de.flapdoodle.embed.process.collections.Collections;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.json.JSONPrettyPrinter;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.models_gov.ObjectFactory;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbAttachment;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

@Path("/{genericApplication}/models")
@Produces("application/json")
public class ModelsResource {

    static {
        // Adds the models-governance ObjectFactory to the shared JSON JAXB context when the class
        // loads. A failure is rethrown unchecked, so the class fails to initialize rather than
        // running without it.
        try {
            JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Built once in the constructor and reused by every request: modelsClient publishes, extracts
     * and freezes models, coreClient removes nodes and edges and runs queries, and storageClient
     * receives attachments.
     */
    private ModelsGovClient modelsClient = null;
    private CoreGovClient coreClient = null;
    private StorageClient storageClient = null;
    private Configuration conf = null;

    /**
     * Hooks that synchronize and deleteNode walk in list order; addInterceptors appends to it
     * after construction.
     */
    private List<PopulateInterceptor> interceptors = null;

    /**
     * Hooks keyed by metamodel QName. modifyBeforePopulate may return a map whose
     * "collaborationName" and "knowledgeSpaceName" entries redirect the target space.
     * modifyAfterExtracting returns the model that replaces the extracted one. actionAfterDelete
     * runs once a node whose type shares the hook's namespace has been removed.
     */
    public interface PopulateInterceptor {
        QName usedForMetaModel();

        void actionAfterDelete(GJaxbUser user, String collaborationName, String knowledgeSpaceName, GJaxbNode jaxbNode) throws Exception;

        Map<String, Object> modifyBeforePopulate(GJaxbUser user, String collaborationName, String knowledgeSpaceName, GJaxbGenericModel oldModel, GJaxbEffectiveMetaModel metaModel) throws Exception;

        GJaxbGenericModel modifyAfterExtracting(GJaxbUser user, String collaborationName, String knowledgeSpaceName, GJaxbGenericModel oldModel, GJaxbEffectiveMetaModel metaModel);
    }

    /**
     * Derives two endpoints from the "governance" property by replacing "/gov" with "/gov_models"
     * and "/gov_core"; a value ending in "/gov" thus ends in "/gov_models" and "/gov_core".
     * String.replace changes every occurrence, and a missing property throws NullPointerException
     * here, so the property is required.
     */
    public ModelsResource(Configuration conf, PopulateInterceptor... interceptors) {
        modelsClient = new ModelsGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_models"));
        coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
        storageClient = new StorageClient((String) conf.getProperties().get("storage"));
        this.interceptors = Collections.newArrayList(interceptors);
        this.conf = conf;
    }

    /**
     * Hooks added here affect only requests handled afterwards. Since hooks run in list order, a
     * later hook sees any names already changed by earlier ones.
     */
    public void addInterceptors(PopulateInterceptor interceptor) {
        this.interceptors.add(interceptor);
    }

    /**
     * Loads each entry of "models" from its "url" and "urlEffectiveModel", runs the shared
     * synchronize flow and optionally freezes the model. A failing model does not stop the loop.
     * Its message and stack trace are collected, and after every model has been tried they are
     * thrown together, so the call answers 500 even when other models were already published.
     * "publish" defaults to true. A missing current collaboration or knowledge-space name leaves
     * that name empty.
     */
    @POST
    @Path("/synchronizeFromURL")
    @Consumes("application/json")
    @Produces("application/json")
    public String synchronizeFromURL(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        System.out.println("PopulateFromURL");
        assert user != null && user.getPassword() != null;
        String validMessage = "";
        String errorMessage = "";
        try {
            System.out.println("*********************************** publishRulesFromURL");

            // "models" is required: when it is absent the loop throws NullPointerException, which
            // is reported as a 500.
            List<Map<String, Object>> models = (List) jsonObject.get("models");
            StringBuffer collaborationName = new StringBuffer();
            if (jsonObject.get("currentCollaborationName") != null) {
                collaborationName.append((String) jsonObject.get("currentCollaborationName"));
            }

            StringBuffer knowledgeSpaceName = new StringBuffer();
            if (jsonObject.get("currentKnowledgeSpaceName") != null) {
                knowledgeSpaceName.append((String) jsonObject.get("currentKnowledgeSpaceName"));
            }

            boolean publish = true;
            if (jsonObject.get("publish") != null) {
                publish = (boolean) jsonObject.get("publish");
            }

            for (Map<String, Object> modelJson : models) {
                // each model starts from the names of the request: an interceptor renames them for its model alone
                StringBuffer modelCollaborationName = new StringBuffer(collaborationName);
                StringBuffer modelKnowledgeSpaceName = new StringBuffer(knowledgeSpaceName);
                try {
                    System.out.println("1 - modelJson = " + modelJson);
                    // Both documents are read through conf.getSourceURL before synchronize, so a
                    // bad URL fails this model only. The freeze below uses the per-model buffers,
                    // which synchronize may have renamed.
                    GJaxbGenericModel model = SOAJAXBContext.getInstance().unmarshallDocument(conf.getSourceURL(modelJson.get("url").toString()), GJaxbGenericModel.class);
                    GJaxbEffectiveMetaModel effectiveModel = SOAJAXBContext.getInstance().unmarshallDocument(conf.getSourceURL(modelJson.get("urlEffectiveModel").toString()), GJaxbEffectiveMetaModel.class);
                    synchronize(user, modelCollaborationName, modelKnowledgeSpaceName, model, effectiveModel, publish);

                    boolean freeze = false;
                    // "freeze" is read per model and defaults to false. A non-Boolean value throws
                    // ClassCastException, which is recorded as this model's error.
                    if (modelJson.get("freeze") != null)
                        freeze = (boolean) modelJson.get("freeze");
                    if (freeze) {
                        // The freeze runs only after publish and extract succeeded for this model;
                        // an earlier exception skips it.
                        GJaxbFreezeModel freezeReq = new GJaxbFreezeModel();
                        freezeReq.setGenericModel(model);
                        freezeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        freezeReq.getSelectedKnowledgeSpace().setCollaborationName(modelCollaborationName.toString());
                        freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(modelKnowledgeSpaceName.toString());
                        modelsClient.freezeModel(freezeReq);
                    }

                    // Success messages reach the caller only when no model failed, because any
                    // collected error replaces the response with an exception.
                    validMessage += "model '" + modelJson.get("name") + "' loaded!!!\n";
                } catch (Exception e) {
                    errorMessage += "Error on model: " + modelJson.get("name") + " => " + e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e) + "\n";
                }
            }

            if (!errorMessage.trim().isEmpty()) {
                throw new Exception(errorMessage);
            }
        } catch (Exception e) {
            // This catch handles both the collected per-model errors and earlier failures such as
            // a missing "models" key.
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        JSONObject resp = new JSONObject();
        resp.put("message", validMessage);
        return resp.toString();
    }

    /**
     * Takes a model and a metamodel as JSON values, runs the shared flow and returns the extracted
     * model as JSON. "model" may be absent or the literal string "null"; either way convertModel
     * yields an empty GJaxbGenericModel. "metaModel" is required, because toString on null throws.
     * "publish" defaults to true and "freeze" to false.
     */
    @POST
    @Path("/synchronize")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    public String synchronize(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject)
            throws Exception {
        assert user != null && user.getPassword() != null;

        GJaxbExtractModelResponse extractResp = null;
        try {
            System.out.println("4444444444 core model model obj     = " + jsonObject.get("model"));
            System.out.println("4444444444 core model metaModel obj = " + jsonObject.get("metaModel"));
            Object modelString = jsonObject.get("model");
            Object metaModelString = jsonObject.get("metaModel");
            // new StringBuffer((String) null) throws NullPointerException, so "collaborationName"
            // and "knowledgeSpaceName" are both required.
            StringBuffer collaborationName = new StringBuffer((String) jsonObject.get("collaborationName"));
            StringBuffer knowledgeSpaceName = new StringBuffer((String) jsonObject.get("knowledgeSpaceName"));
            boolean publish = true;
            if (jsonObject.get("publish") != null) {
                publish = (boolean) jsonObject.get("publish");
            }
            // Reading Inputs
            System.out.println("modelString:\n" + modelString);
            // The text "null" is handled the same as an absent model.
            if (modelString != null && modelString.equals("null")) {
                modelString = null;
            }
            GJaxbGenericModel oldModel = convertModel((String) modelString);
            GJaxbEffectiveMetaModel metaModel = convertMetaModel(metaModelString.toString());
            // The buffers are passed by reference, so the freeze below targets whatever space the
            // hooks selected.
            extractResp = synchronize(user, collaborationName, knowledgeSpaceName, oldModel, metaModel, publish);
            // Printing the model built:
            System.out.println("\n\n************************ MODEL EXTRACTED:\n" +
                    XMLPrettyPrinter.print(SOAJAXBContext.getInstance().marshallAnyElement(extractResp.getGenericModel())) +
                    "************************************\n\n");

            boolean freeze = false;
            if (jsonObject.get("freeze") != null)
                freeze = (boolean) jsonObject.get("freeze");
            if (freeze) {
                GJaxbFreezeModel freezeReq = new GJaxbFreezeModel();
                // The freeze sends the model as received in the request, not the extracted one.
                freezeReq.setGenericModel(oldModel);
                freezeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                freezeReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
                freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());
                modelsClient.freezeModel(freezeReq);
            }
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // Returns the extracted model after the modifyAfterExtracting hooks. extractResp is
        // non-null here because any earlier failure was already rethrown. The prints that follow
        // only log variants and leave json unchanged.
        String json = JSONJAXBContext.getInstance().marshallAnyElement(extractResp.getGenericModel());
        System.out.println("AVANT:\n" + json);
        System.out.println("\n\n\n\nAPRES:\n" + json);
        System.out.println("\n\n\n\nAPRES2:\n" + JSONPrettyPrinter.print(JSONPrettyPrinter.createPrettyJSON(json)));
        // For logging only: escapes single quotes, then swaps double quotes for single ones before
        // pretty-printing.
        System.out.println("\n\n\n\nAPRES3:\n" + JSONPrettyPrinter.print(JSONPrettyPrinter.createPrettyJSON(json.replaceAll("\\'", "\\\\'").replace("\"", "'"))));
        System.out.println("\n\n\n\nAPRES4:\n" + JSONPrettyPrinter.print(new JSONObject(JSONPrettyPrinter.createPrettyJSON(json.replaceAll("\\'", "\\\\'").replace("\"", "'"))).toString()));
        return json;
    }

    /**
     * Runs the flow shared by both synchronize endpoints: before-populate hooks, optional publish,
     * extract, after-extract hooks, then attachment storage. The order matters. Hooks run first so
     * that publish and extract target the space they chose, and after-extract hooks see the
     * freshly extracted model. For example, with collaborationName "c1" and a hook returning
     * {"collaborationName":"c2"}, the buffer is cleared and becomes "c2", and both publish and
     * extract then use "c2".
     */
    private GJaxbExtractModelResponse synchronize(GJaxbUser user, StringBuffer collaborationName, StringBuffer knowledgeSpaceName, GJaxbGenericModel oldModel, GJaxbEffectiveMetaModel metaModel, boolean publish) throws Exception {
        // Analyzing metamodel and model to call the Model modifier interceptors:
        for (PopulateInterceptor interceptor : interceptors) {
            // QName equality compares namespace and local part. Each matching hook receives names
            // that earlier hooks may already have changed.
            if (interceptor.usedForMetaModel().equals(oldModel.getFromMetaModel())) {
                Map<String, Object> output = interceptor.modifyBeforePopulate(user, collaborationName.toString(), knowledgeSpaceName.toString(), oldModel, metaModel);
                // A null map, or a map with a missing key, leaves the corresponding name
                // unchanged.
                if (output != null) {
                    if (output.get("collaborationName") != null) {
                        // The buffer is cleared and refilled in place rather than replaced, so the
                        // caller's reference sees the new name.
                        collaborationName.delete(0, collaborationName.length());
                        collaborationName.append((String) output.get("collaborationName"));
                    }
                    if (output.get("knowledgeSpaceName") != null) {
                        knowledgeSpaceName.delete(0, knowledgeSpaceName.length());
                        knowledgeSpaceName.append((String) output.get("knowledgeSpaceName"));
                    }
                }
            }
        }

        if (publish) {
            // Calling governance:
            GJaxbPublishModel publishReq = new GJaxbPublishModel();
            // The credentials string "email:password" is encrypted with the AES helper before
            // sending; the extract request below does the same.
            publishReq.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
            publishReq.setGenericModel(oldModel);
            publishReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            publishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
            publishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());
            // When publish is false this step is skipped but extraction still runs, returning what
            // the space already holds.
            modelsClient.publishModel(publishReq);
        }

        // Extracting a model:
        GJaxbExtractModel extractReq = new GJaxbExtractModel();
        extractReq.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
        extractReq.setEffectiveMetaModel(metaModel);
        extractReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        extractReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
        extractReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());
        // Extraction is driven by the metamodel from the request, not by the input model's own
        // fromMetaModel.
        GJaxbExtractModelResponse extractResp = modelsClient.extractModel(extractReq);

        // Analyzing metamodel and model generated to call the Model modifier interceptors:
        for (PopulateInterceptor interceptor : interceptors) {
            // Matching uses the extracted model's fromMetaModel. Each matching hook's return value
            // replaces the model, and the next hook receives that replacement.
            if (interceptor.usedForMetaModel().equals(extractResp.getGenericModel().getFromMetaModel())) {
                extractResp.setGenericModel(interceptor.modifyAfterExtracting(user, collaborationName.toString(), knowledgeSpaceName.toString(), extractResp.getGenericModel(), metaModel));
            }
        }

        // Storing attachments: (async)
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Attachment storage runs on a new single-thread executor. shutdown lets the queued task
        // finish but does not wait, so the response returns before storage completes, and storage
        // errors are only printed, never reported to the caller.
        executor.execute(new Runnable() {
            public void run() {
                GJaxbPut request = new GJaxbPut();
                // The collection joins both names with "__" plus a fixed suffix. The buffers are
                // read when the task runs, after any renaming by hooks.
                request.setCollection(collaborationName + "__" + knowledgeSpaceName + "__attachements");
                try {
                    // Attachments come from the input model, not the extracted one. One put is
                    // sent per attachment, reusing the same request with a new payload; an
                    // exception stops the remaining attachments.
                    for (GJaxbAttachment attachment : oldModel.getAttachment()) {
                        String json = JSONJAXBContext.getInstance().marshallAnyElement(attachment);
                        // Each attachment's JSON is wrapped as CDATA inside a namespaced XML
                        // element so it can be parsed into a DOM element for the storage request.
                        String document = "<jgind:json xmlns:jgind=\"http://www.emac.gind.fr/json\"><![CDATA[" + json + "]]>" + "</jgind:json>";
                        Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder()
                                .parse(new ByteArrayInputStream(document.getBytes()));
                        request.setAny(doc.getDocumentElement());
                        storageClient.put(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
        return extractResp;
    }

    /**
     * Removes a node through the core service, then notifies hooks whose metamodel namespace
     * equals the namespace of the removed node's type. This match compares only namespaces, unlike
     * the full QName match in synchronize. Both names are required for the same reason as in
     * synchronize.
     */
    @POST
    @Path("/deleteNode")
    @Consumes("application/json")
    @Produces("application/json")
    public void deleteNode(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        assert user != null && user.getPassword() != null;
        try {
            String nodeId = (String) jsonObject.get("nodeId");
            StringBuffer collaborationName = new StringBuffer((String) jsonObject.get("collaborationName"));
            StringBuffer knowledgeSpaceName = new StringBuffer((String) jsonObject.get("knowledgeSpaceName"));

            // Deleting the node:
            GJaxbRemoveNode request = new GJaxbRemoveNode();
            request.setId(nodeId);
            request.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
            request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());

            GJaxbRemoveNodeResponse response = coreClient.removeNode(request);
            // The hooks receive the node returned by the removal, after it is already gone from
            // the space.
            GJaxbNode node = response.getNode();

            // Analyzing metamodel and model deleted to call the Model modifier interceptors:
            for (PopulateInterceptor interceptor : interceptors) {
                if (interceptor.usedForMetaModel().getNamespaceURI().equals(node.getType().getNamespaceURI())) {
                    interceptor.actionAfterDelete(user, collaborationName.toString(), knowledgeSpaceName.toString(), node);
                }
            }
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    /**
     * Removes an edge by "edgeId"; no hooks run for edges.
     */
    @POST
    @Path("/deleteEdge")
    @Consumes("application/json")
    @Produces("application/json")
    public void deleteEdge(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        assert user != null && user.getPassword() != null;
        try {
            String edgeId = (String) jsonObject.get("edgeId");
            StringBuffer collaborationName = new StringBuffer((String) jsonObject.get("collaborationName"));
            StringBuffer knowledgeSpaceName = new StringBuffer((String) jsonObject.get("knowledgeSpaceName"));
            // Deleting the edge:
            GJaxbRemoveEdge request = new GJaxbRemoveEdge();
            request.setId(edgeId);
            request.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
            request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());
            coreClient.removeEdge(request);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    /**
     * Builds a graph query for nodes labelled with both names whose role matches any given role as
     * a regular-expression substring. An empty "roles" list returns an empty list without
     * querying. A missing one throws, giving a 500. For example, roles ["a","b"] give "n.role =~
     * '.*a.*' OR n.role =~ '.*b.*'".
     */
    @POST
    @Path("/findNodeByRoles")
    @Consumes("application/json")
    @Produces("application/json")
    public List<GJaxbNode> findNodeByRoles(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        assert user != null && user.getPassword() != null;
        List<GJaxbNode> nodes = new ArrayList<GJaxbNode>();
        try {
            System.out.println("4444444444 getAllObjectives");
            String collaborationName = (String) jsonObject.get("collaborationName");
            String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
            List<String> roles = (List<String>) jsonObject.get("roles");
            if (roles.isEmpty()) {
                return nodes;
            }
            String queryRole = "";
            for (String role : roles) {
                // Escape quotes so the role stays inside its string literal
                String safeRole = String.valueOf(role).replace("\\", "\\\\").replace("'", "\\'");
                // Only backslash and single quote are escaped, so any other regular-expression
                // characters in a role keep their pattern meaning.
                queryRole += "n.role =~ " + "'.*" + safeRole + ".*'" + " OR ";
            }
            // Drops the trailing " OR ". The early return guarantees at least one clause, so the
            // substring bounds hold.
            queryRole = queryRole.substring(0, queryRole.length() - " OR ".length());
            GJaxbQuery query = new GJaxbQuery();
            query.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            // Escape backticks so the names stay inside their label identifiers
            String safeCollaborationName = String.valueOf(collaborationName).replace("`", "``");
            String safeKnowledgeSpaceName = String.valueOf(knowledgeSpaceName).replace("`", "``");
            // The names appear both as node labels in the query text and as the selected knowledge
            // space.
            query
                    .setQuery("match (n:`" + safeCollaborationName + "`:`" + safeKnowledgeSpaceName + "`) where " + queryRole + " return n");
            GJaxbQueryResponse queryResponse = coreClient.query(query);
            // A null response or a missing model yields an empty list rather than an error.
            if (queryResponse != null && queryResponse.getSingle() != null
                    && queryResponse.getSingle().getGenericModel() != null) {
                nodes.addAll(queryResponse.getSingle().getGenericModel().getNode());
            }
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return nodes;
    }

    /**
     * Freezes either the nodes of the given model or the whole selected space, and returns the
     * governance response marshalled as JSON. "model" follows the same absent-or-"null" rule as
     * synchronize. Both names are required.
     */
    @POST
    @Path("/freeze")
    @Consumes("application/json")
    @Produces("application/json")
    public String freeze(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject)
            throws Exception {
        assert user != null && user.getPassword() != null;
        GJaxbFreezeModelResponse freezeResp = new GJaxbFreezeModelResponse();
        try {
            System.out.println("4444444444 core model model obj     = " + jsonObject.get("model"));
            Object modelString = jsonObject.get("model");
            StringBuffer collaborationName = new StringBuffer((String) jsonObject.get("collaborationName"));
            StringBuffer knowledgeSpaceName = new StringBuffer((String) jsonObject.get("knowledgeSpaceName"));
            // Reading Inputs
            System.out.println("modelString:\n" + modelString);
            if (modelString != null && modelString.equals("null")) {
                modelString = null;
            }
            // convertModel still runs when no model was sent and returns an empty model, but the
            // request below then sends null instead.
            GJaxbGenericModel oldModel = convertModel((String) modelString);
            GJaxbFreezeModel freezeReq = new GJaxbFreezeModel();
            freezeReq.setAuthInfo(new AES().encrypt(user.getEmail() + ":" + user.getPassword()));
            // the nodes of the model given, or the whole space when none is
            freezeReq.setGenericModel(modelString != null ? oldModel : null);
            freezeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            freezeReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName.toString());
            freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName.toString());
            freezeResp = modelsClient.freezeModel(freezeReq);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return JSONJAXBContext.getInstance().marshallAnyElement(freezeResp);
    }

    /**
     * Wraps the JSON text under a "genericModel" root key so the JSON context can unmarshal it as
     * GJaxbGenericModel. For example, {"node":[]} becomes { "genericModel" : {"node":[]}}. Null
     * input yields a new empty model rather than null, so callers always get an object.
     */
    public static GJaxbGenericModel convertModel(String modelString) throws Exception {
        GJaxbGenericModel oldModel = null;
        if (modelString != null) {
            oldModel = JSONJAXBContext.getInstance()
                    .unmarshall("{ \"genericModel\" : " + JSONPrettyPrinter.createPrettyJSON(modelString) + "}", GJaxbGenericModel.class);
        } else {
            oldModel = new GJaxbGenericModel();
        }
        return oldModel;
    }

    /**
     * Uses the same wrapping as convertModel, under "effectiveMetaModel". There is no null branch
     * here, so callers must pass text.
     */
    public static GJaxbEffectiveMetaModel convertMetaModel(String metaModelString) throws Exception {
        return JSONJAXBContext.getInstance()
                .unmarshall("{ \"effectiveMetaModel\" : " + JSONPrettyPrinter.createPrettyJSON(metaModelString) + "}", GJaxbEffectiveMetaModel.class);
    }
}
