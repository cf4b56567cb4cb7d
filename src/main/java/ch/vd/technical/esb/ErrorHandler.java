package ch.vd.technical.esb;

/**
 * Traitement d'une erreur survenue à la réception d'un message ESB
 *
 */
public interface ErrorHandler {

	/**
	 * @param esbMessage le message reçu
	 * @param e l'erreur survenue
	 * @throws Exception
	 */
	public void onError(EsbMessage esbMessage, EsbMessageException e) throws Exception;
}
