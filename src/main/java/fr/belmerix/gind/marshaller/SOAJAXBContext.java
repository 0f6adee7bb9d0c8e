/*
 * Converts JAXB objects to and from XML through one shared instance that caches a JAXBContext per
 * class. Clients marshal requests with marshallAnyElement and read answers with
 * unmarshallDocument. The answer comes either from a parsed DOM document or from a URL that is
 * first parsed with the shared namespace-aware factory.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

/**
 * XML binding of the JAXB classes, with one JAXB context per class.
 */
public class SOAJAXBContext {

	private static final SOAJAXBContext INSTANCE = new SOAJAXBContext();

	private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	public static SOAJAXBContext getInstance() {
		return INSTANCE;
	}

	private JAXBContext getContext(Class<?> clazz) throws JAXBException {
		JAXBContext context = contexts.get(clazz);
		// Two threads that miss at once may each build a context; the map keeps the last one put,
		// and each caller uses the one it built.
		if (context == null) {
			context = JAXBContext.newInstance(clazz);
			contexts.put(clazz, context);
		}
		return context;
	}

	public <T> T unmarshallDocument(URL url, Class<T> clazz) throws SOAException {
		try (InputStream in = url.openStream()) {
			return unmarshallDocument(DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(in), clazz);
		} catch (SOAException e) {
			throw e;
		} catch (Exception e) {
			throw new SOAException(e);
		}
	}

	public <T> T unmarshallDocument(Document document, Class<T> clazz) throws SOAException {
		try {
			return getContext(clazz).createUnmarshaller().unmarshal(document, clazz).getValue();
		} catch (JAXBException e) {
			throw new SOAException(e);
		}
	}

	public String marshallAnyElement(Object element) throws SOAException {
		try {
			StringWriter writer = new StringWriter();
			// Keyed by the element's runtime class: a GJaxbDeploy request, for example, uses the
			// context built for GJaxbDeploy.
			getContext(element.getClass()).createMarshaller().marshal(element, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new SOAException(e);
		}
	}
}
