package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ErrorHandler par défaut des listeners : trace l'erreur et la relance, la transaction du listener
 * est alors annulée et le message JMS est redélivré.
 *
 */
public class DefaultErrorHandler implements ErrorHandler {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultErrorHandler.class);

	@Override
	public void onError(EsbMessage esbMessage, EsbMessageException e) throws Exception {
		LOG.error("Error on message " + esbMessage.getMessageId() + " (" + e.getErrorType() + ")", e);
		throw e;
	}
}
