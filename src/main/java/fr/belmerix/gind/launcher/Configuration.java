package fr.belmerix.gind.launcher;

import com.fasterxml.jackson.annotation.JsonProperty;

import fr.belmerix.gind.generic.application.GindPredefinedBusinessApplicationException;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a service: the server settings, and the map under "properties"
 * (addresses of the other services, users, usecases, sources).
 */
public class Configuration extends io.dropwizard.Configuration {

	@JsonProperty
	private Map<String, Object> properties = new HashMap<String, Object>();

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * The URL of a document (model, rules) that a user names, when it lies under one of the "sources":
	 * URL prefixes, a relative one being a folder of the directory the service starts in. Documents
	 * given by URL are read from these places alone.
	 */
	@SuppressWarnings("unchecked")
	public URL getSourceURL(String url) throws Exception {
		URI uri = URI.create(url);
		// decoded, then normalized: no "..", written or escaped, leads out of a source
		uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), null).normalize();
		for (String source : (List<String>) properties.getOrDefault("sources", Collections.emptyList())) {
			if (uri.isAbsolute() && !new File("").getAbsoluteFile().toURI().resolve(source).relativize(uri).isAbsolute()) {
				return uri.toURL();
			}
		}
		throw new GindPredefinedBusinessApplicationException("'" + url + "' lies under none of the sources of the configuration");
	}
}
