package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

/**
 * Listener de messages ESB rattaché à un template
 *
 */
public interface EsbMessageListener {

	public AbstractEsbJmsTemplate getEsbTemplate();

	public void setEsbTemplate(AbstractEsbJmsTemplate esbTemplate);

	public void onEsbMessage(EsbMessage esbMessage) throws Exception;
}
