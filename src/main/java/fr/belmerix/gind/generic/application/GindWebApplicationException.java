package fr.belmerix.gind.generic.application;

import java.lang.reflect.Method;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Answers the failure of a REST method with the given status and a JSON body holding the cause's
 * message and the method that failed.
 */
public class GindWebApplicationException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public GindWebApplicationException(Exception cause, Response.Status status, Method method) {
		super(cause, Response.status(status).type(MediaType.APPLICATION_JSON).entity(body(cause, method)).build());
	}

	private static String body(Exception cause, Method method) {
		JSONObject body = new JSONObject();
		body.put("message", cause.getMessage() != null ? cause.getMessage() : cause.toString());
		if (method != null) {
			body.put("method", method.getDeclaringClass().getSimpleName() + "." + method.getName());
		}
		return body.toString();
	}
}
