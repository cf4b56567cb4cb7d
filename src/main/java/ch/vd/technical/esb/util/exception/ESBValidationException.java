/*
 * A distinct ESBException subtype for validation failures. Each of the four constructors passes
 * its message and cause unchanged to the matching superclass constructor.
 */
package ch.vd.technical.esb.util.exception;

public class ESBValidationException extends ESBException {

	/**
	 * Fixed so that serialized instances keep matching this class across builds.
	 */
	private static final long serialVersionUID = 2613525808328034849L;

	public ESBValidationException() {
		super();
	}

	public ESBValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ESBValidationException(String message) {
		super(message);
	}

	public ESBValidationException(Throwable cause) {
		super(cause);
	}
}
