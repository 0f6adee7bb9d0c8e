package fr.belmerix.gind.commons.utils.json;

import org.json.JSONObject;

public class JSONPrettyPrinter {

	/** Reads a JSON object, also in its single-quoted form, and writes it as standard JSON. */
	public static String createPrettyJSON(String json) {
		return new JSONObject(json).toString();
	}

	public static String print(String json) {
		return new JSONObject(json).toString(4);
	}
}
