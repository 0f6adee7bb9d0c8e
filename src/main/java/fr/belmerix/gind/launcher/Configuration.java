package fr.belmerix.gind.launcher;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of a service: the server settings, and the map under "properties"
 * (addresses of the other services, users, usecases).
 */
public class Configuration extends io.dropwizard.Configuration {

	@JsonProperty
	private Map<String, Object> properties = new HashMap<String, Object>();

	public Map<String, Object> getProperties() {
		return properties;
	}
}
