package ch.vd.technical.esb;

/**
 * Erreur de traitement d'un message ESB, avec son type et son code
 *
 */
public class EsbMessageException extends Exception {

	private static final long serialVersionUID = 6471950744512218364L;

	private final ErrorType errorType;
	private final String errorCode;

	public EsbMessageException(String message, Throwable cause, ErrorType errorType, String errorCode) {
		super(message, cause);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	/**
	 * @return le type de l'erreur
	 */
	public ErrorType getErrorType() {
		return errorType;
	}

	/**
	 * @return le code de l'erreur
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
