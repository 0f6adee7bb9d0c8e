/*
 * Exposes HTTP endpoints under a generic-application path that list, fetch, deploy and undeploy
 * interpretation (CEP) rules by forwarding JAXB request objects to a rule-manager command client
 * and returning the JAXB responses as JSON. The constructor builds that client from configuration,
 * and every endpoint uses it, so it must have succeeded with an engine address first. The two
 * deploy paths, JSON URLs or an uploaded XML file, both unmarshal into a rule and pass it through
 * analyseRule before deploying. Every endpoint turns failures into an INTERNAL_SERVER_ERROR web
 * exception naming the current method.
 */
package fr.belmerix.gind.commons.gov.resources;

import fr.belmerix.gind.cep.GJaxbDeploy;
import fr.belmerix.gind.cep.GJaxbDeployResponse;
import fr.belmerix.gind.cep.GJaxbDeployResult;
import fr.belmerix.gind.cep.GJaxbGetRule;
import fr.belmerix.gind.cep.GJaxbGetRuleResponse;
import fr.belmerix.gind.cep.GJaxbListRules;
import fr.belmerix.gind.cep.GJaxbListRulesResponse;
import fr.belmerix.gind.cep.GJaxbUndeploy;
import fr.belmerix.gind.cep.ObjectFactory;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.data.ceprules.GJaxbCepRule;
import fr.belmerix.gind.data.ceprules.GJaxbCepRules;
import fr.belmerix.gind.data.ceprules.GJaxbSubscriptionsRequired;
import fr.belmerix.gind.event.cep.client.CepRulesManagerCommandClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.auth.Auth;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@Path("/{genericApplication}/interpretation_rules")
@Produces({"application/json"})
public class InterpretationRulesResource {

    static {
        try {
            // Registers extra object factories with the shared JSON JAXB context so
            // marshallAnyElement can serialize the rule responses returned below; if registration
            // fails, class initialization fails and the resource cannot be loaded.
            JSONJAXBContext.getInstance().addOtherObjectFactory(new Class[]{ObjectFactory.class, fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class, fr.belmerix.gind.gov.rules_gov.ObjectFactory.class});
        } catch (SOAException e) {
            throw new RuntimeException(e);
        }
    }

    // Stays null when the "interpretation-engine" property is absent, in which case every
    // endpoint's call on it throws and ends in the catch-all error response.
    private CepRulesManagerCommandClient client = null;
    // Taken from the "event-broker" property and written into rule subscriptions by analyseRule;
    // null if the engine property is absent.
    private String eventProducerSimulatorBrokerAddress = null;
    private boolean isAlreadyRegistering = false;
    private Configuration conf = null;

    public InterpretationRulesResource(Configuration conf) {
        this.conf = conf;

        if (conf.getProperties().get("interpretation-engine") != null) {
            // Derives the manager endpoint from the engine address by text replacement: a value
            // ending in "/InterpretationEngine" becomes one ending in
            // "/lowLevelInterpretationManager"; a value without that segment is used unchanged.
            client = new CepRulesManagerCommandClient(((String) conf.getProperties().get("interpretation-engine")).replace("/InterpretationEngine", "/lowLevelInterpretationManager"));
            eventProducerSimulatorBrokerAddress = (String) conf.getProperties().get("event-broker");
        }
    }

    @POST
    @Path("/getRules")
    public String getRules(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        try {

            assert (user != null && user.getPassword() != null);
            String collaborationName = (String) jsonObject.get("currentCollaborationName");
            String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");

            GJaxbListRules request = new GJaxbListRules();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            GJaxbListRulesResponse response = client.listRules(request);

            // Marshalled through the JSON context that the static block extended, which is what
            // lets this response type serialize.
            return JSONJAXBContext.getInstance().marshallAnyElement(response);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @POST
    @Path("/getRule")
    public String getRule(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        try {


            assert (user != null && user.getPassword() != null);
            String collaborationName = (String) jsonObject.get("currentCollaborationName");
            String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");
            // QName.valueOf accepts "{namespace}local" or a bare local name; a missing "name"
            // throws IllegalArgumentException, reported as a server error.
            QName name = QName.valueOf((String) jsonObject.get("name"));

            GJaxbGetRule request = new GJaxbGetRule();
            request.setRuleName(name);
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);

            GJaxbGetRuleResponse response = client.getRule(request);
            return JSONJAXBContext.getInstance().marshallAnyElement(response);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @POST
    @Path("/publishRulesFromURL")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public String publishRulesFromURL(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {
        System.out.println("*********************************** publishRulesFromURL");
        // Each entry is expected to carry "url" and "name"; a missing "rules" key fails here,
        // before the per-rule handling.
        List<Map<String, Object>> rules = (List<Map<String, Object>>) jsonObject.get("rules");

        String collaborationName = (String) jsonObject.get("currentCollaborationName");
        String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");

        // Messages accumulate per rule so one bad rule does not stop the others from being
        // deployed.
        String validMessage = "";
        String errorMessage = "";
        for (Map<String, Object> ruleJson : rules) {
            try {
                System.out.println("1 - ruleJson = " + ruleJson);

                // The URL string is resolved through the configuration before unmarshalling, so
                // relative or configured locations work the same as in other loaders.
                GJaxbCepRule rule = SOAJAXBContext.getInstance().unmarshallDocument(conf.getSourceURL(ruleJson.get("url").toString()), GJaxbCepRule.class);
                // Must run before deploy so placeholder or empty subscription endpoints reach the
                // engine already replaced.
                analyseRule(rule);

                GJaxbDeploy request = new GJaxbDeploy();
                request.setCollaborationName(collaborationName);
                request.setKnowledgeSpaceName(knowledgespaceName);
                request.setCepRules(new GJaxbCepRules());
                // Each rule is deployed in its own request, so rules earlier in the list are
                // already live when a later one fails.
                request.getCepRules().getCepRule().add(rule);

                client.deploy(request);

                validMessage += "rule '" + ruleJson.get("name").toString() + "' loaded!!!\n";
            } catch (Exception e) {
                // Uses the raw "name" value, so a rule without a name is reported as "null" rather
                // than causing a second exception.
                errorMessage += "Error on rule: " + ruleJson.get("name") + " => " + e.getMessage() + "\n";
            }
        }

        // Any single failure turns the whole call into a server error carrying only the error
        // text; with three rules where the second fails, the first and third stay deployed but the
        // caller sees no success message.
        if (!errorMessage.trim().isEmpty()) {
            throw new GindWebApplicationException(new Exception(errorMessage), Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }

        JSONObject resp = new JSONObject();
        resp.put("message", validMessage);

        return resp.toString();

    }

    @POST
    @Path("/publishRules")
    @Consumes({"multipart/form-data"})
    @Produces({"application/json"})
    public String publishRules(@Auth(required = true) GJaxbUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data) throws Exception {
        String json = null;
        try {
            System.out.println("is         = " + is);
            System.out.println("fileDetail = " + fileDetail);
            System.out.println("data       = " + data);
            assert data != null : "Collaboration data must be set!!!";
            // A missing collaboration or knowledge-space key makes jsonData.get throw, which ends
            // in the server-error response.
            JSONObject jsonData = new JSONObject(data);
            System.out.println("jsonData = " + jsonData);

            String collaborationName = (String) jsonData.get("currentCollaborationName");
            String knowledgespaceName = (String) jsonData.get("currentKnowledgeSpaceName");
            // Uses the shared factory from DOMUtil, so parsing options such as namespace awareness
            // come from there.
            DocumentBuilder builder = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder();
            // external entities of uploaded files resolve to nothing
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(new BufferedInputStream(is));
            System.out.println("doc = " + document);

            // Unmarshals from the parsed DOM rather than the raw stream, so the entity resolver
            // above applies to the upload.
            GJaxbCepRule rule = SOAJAXBContext.getInstance().unmarshallDocument(document, GJaxbCepRule.class);
            analyseRule(rule);

            GJaxbDeploy request = new GJaxbDeploy();
            request.setCollaborationName(collaborationName);
            request.setKnowledgeSpaceName(knowledgespaceName);
            request.setCepRules(new GJaxbCepRules());
            request.getCepRules().getCepRule().add(rule);

            // The deploy response, not the parsed rule, is what the client gets back as JSON.
            GJaxbDeployResponse response = client.deploy(request);

            json = JSONJAXBContext.getInstance().marshallAnyElement(response);
            System.out.println("2 - json rules response = \n" + json);
            return json;
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    // Points each required subscription at the configured broker when its endpoint is null or,
    // after trimming, equals the literal "${eventProducerSimulatorBroker}"; for example "
    // ${eventProducerSimulatorBroker} " is replaced, while any other address is kept. A rule
    // without a context or subscription list makes this throw, which the callers report as an
    // error for that rule.
    private void analyseRule(GJaxbCepRule rule) throws Exception {
        for (GJaxbSubscriptionsRequired.Entry subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
            if (subs.getEndpointAddressToSubscribe() == null) {
                subs.setEndpointAddressToSubscribe(eventProducerSimulatorBrokerAddress);
            } else if (subs.getEndpointAddressToSubscribe() != null && subs.getEndpointAddressToSubscribe().trim().equals("${eventProducerSimulatorBroker}")) {
                subs.setEndpointAddressToSubscribe(eventProducerSimulatorBrokerAddress);
            }
        }
    }

    @POST
    @Path("/deleteRule")
    public void deleteRule(@Auth(required = true) GJaxbUser user, Map<String, Object> jsonObject) throws Exception {

        try {
            assert (user != null && user.getPassword() != null);
            String collaborationName = (String) jsonObject.get("currentCollaborationName");
            String knowledgespaceName = (String) jsonObject.get("currentKnowledgeSpaceName");
            QName name = QName.valueOf((String) jsonObject.get("name"));

            GJaxbUndeploy request = new GJaxbUndeploy();
            // The undeploy request wraps a deploy-result object whose rule-name list selects what
            // to remove, so the name goes into that list.
            request.setRequest(new GJaxbDeployResult());
            request.getRequest().getRuleQName().add(name);

            client.undeploy(request);

            return;
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

}
