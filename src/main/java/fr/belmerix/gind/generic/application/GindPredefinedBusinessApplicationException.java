package fr.belmerix.gind.generic.application;

/**
 * An error whose message is meant for the user as it is.
 */
public class GindPredefinedBusinessApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public GindPredefinedBusinessApplicationException(String message) {
		super(message);
	}
}
