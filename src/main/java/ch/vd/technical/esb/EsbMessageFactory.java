/*
 * Creates messages through package-private constructors: an empty message, a reply to a given
 * message, or an empty BAM message.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.exception.ESBValidationException;

/**
 * Factorie permettant d'instancier un message ESB
 *
 * Un message ESB est composé de trois parties :
 * - l'entête
 * - un corps
 * - des pièces jointes
 *
 *
 */
public class EsbMessageFactory {

	/**
	 * Instancie un message ESB vide
	 *
	 * @return un {@link EsbMessage}
	 */
	public static EsbMessage createMessage() {
		return new EsbMessageImpl();
	}

	/**
	 * Instancie un message ESB en réponse au message donné
	 *
	 * @param source un {@link EsbMessage}
	 */
	public static EsbMessage createMessage(EsbMessage source) throws ESBValidationException {
		// The reply correlates on the source's businessId, targets its serviceReplyTo and copies
		// its custom headers. It gets a fresh id and creation date.
		return new EsbMessageImpl(source);
	}

	/**
	 * Instancie un message ESB vide pour le BAM
	 *
	 * @return un {@link BamMessage}
	 */
	public static BamMessage createBamMessage() {
		// The result starts with no BAM headers, so its validate fails until all four mandatory
		// ones are set.
		return new BamMessageImpl();
	}
}
