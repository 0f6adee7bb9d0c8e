/*
 * Checked error of the binding helpers and XML clients; a wrapped cause lends its message.
 */
package fr.belmerix.gind.commons.utils.jaxb;

public class SOAException extends Exception {

	private static final long serialVersionUID = 1L;

	public SOAException(String message) {
		super(message);
	}

	public SOAException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
