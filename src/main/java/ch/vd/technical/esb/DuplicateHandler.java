package ch.vd.technical.esb;

/**
 * Détection des messages ESB reçus plusieurs fois
 *
 */
public interface DuplicateHandler {

	/**
	 * @param message le message reçu
	 * @return true si le message a déjà été reçu
	 * @throws Exception
	 */
	public boolean checkDuplicate(EsbMessage message) throws Exception;
}
