/*
 * Base checked exception of the ESB library; each of its four constructors passes message and
 * cause unchanged to Exception.
 */
package ch.vd.technical.esb.util.exception;

/**
 * Exception de base de la librairie ESB
 *
 */
public class ESBException extends Exception {

	private static final long serialVersionUID = -1254079418478925364L;

	public ESBException() {
		super();
	}

	public ESBException(String message, Throwable cause) {
		super(message, cause);
	}

	public ESBException(String message) {
		super(message);
	}

	public ESBException(Throwable cause) {
		super(cause);
	}
}
