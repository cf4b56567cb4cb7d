package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.EsbMessage;

/**
 * DuplicateHandler par défaut des listeners : sans mémoire des messages reçus, aucun message n'est
 * considéré comme un doublon.
 *
 */
public class DefaultDuplicateHandler implements DuplicateHandler {

	@Override
	public boolean checkDuplicate(EsbMessage message) throws Exception {
		return false;
	}
}
