/*
 * Reads the usecases list once, at construction, and answers it as JSON on demand.
 */
package fr.belmerix.gind.users;

import fr.belmerix.gind.launcher.Configuration;

import java.util.List;

import org.json.JSONArray;

/**
 * The usecases of the configuration ("usecases" property).
 */
public class UsecasesManager {

	private final List<?> usecases;

	public UsecasesManager(Configuration conf) {
		// A missing property gives null, which is answered later as []; a value that is not a list
		// throws ClassCastException here.
		this.usecases = (List<?>) conf.getProperties().get("usecases");
	}

	public JSONArray getUsecasesInJSON() {
		return usecases != null ? new JSONArray(usecases) : new JSONArray();
	}
}
