/*
 * Converts JAXB objects to and from JSON through one shared EclipseLink MOXy context.
 * addOtherObjectFactory rebuilds that context from every factory registered so far. unmarshall and
 * marshallAnyElement each build a fresh unmarshaller or marshaller from it, set to JSON with the
 * root element kept. All three synchronize on the instance, so no conversion sees a context in the
 * middle of a rebuild. The context starts null, so at least one factory must be registered before
 * any conversion.
 */
package fr.belmerix.gind.commons.utils.jaxb;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

/**
 * JSON binding of the JAXB classes of the object factories added to it: a JSON document is
 * written and read as { "rootElement": {...} }.
 */
public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private final Set<Class<?>> objectFactories = new LinkedHashSet<Class<?>>();

	private JAXBContext context = null;

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	public synchronized void addOtherObjectFactory(Class<?>... factories) throws SOAException {
		// addAll is true only if some factory is new, so adding A and then A again rebuilds the
		// context once.
		if (objectFactories.addAll(Arrays.asList(factories))) {
			try {
				// The context is built from the whole set so that earlier factories stay bound; on
				// failure the old context stays in use.
				context = JAXBContextFactory.createContext(objectFactories.toArray(new Class<?>[0]), null);
			} catch (JAXBException e) {
				throw new SOAException(e);
			}
		}
	}

	public synchronized <T> T unmarshall(String json, Class<T> clazz) throws SOAException {
		try {
			Unmarshaller unmarshaller = context.createUnmarshaller();
			unmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
			unmarshaller.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, true);
			return unmarshaller.unmarshal(new StreamSource(new StringReader(json)), clazz).getValue();
		} catch (JAXBException e) {
			throw new SOAException(e);
		}
	}

	public synchronized String marshallAnyElement(Object element) throws SOAException {
		try {
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(MarshallerProperties.MEDIA_TYPE, "application/json");
			marshaller.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(element, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new SOAException(e);
		}
	}
}
