package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractEsbMessageListener implements MessageListener, EsbMessageListener {

	public static final String MESSAGE_TEST_REPLY_QUEUE_PREFIX = "TEST.";

	private EsbMessageFactory esbMessageFactory;
	protected AbstractEsbJmsTemplate esbTemplate;

	public abstract void onEsbMessage(EsbMessage esbMessage) throws Exception;

	public abstract void onMessage(Message message);

	protected boolean deliverTestMessages = false;


	public void setDeliverTestMessages(boolean deliverTestMessages) {
		this.deliverTestMessages = deliverTestMessages;
		if (deliverTestMessages) {
			this.esbMessageFactory = new EsbMessageFactory();
		}
	}

	protected String getCurrentDateAsString() {
		return (new SimpleDateFormat(EsbMessage.DATE_FORMAT)).format(new Date());
	}

	@Required
	public AbstractEsbJmsTemplate getEsbTemplate() {
		return esbTemplate;
	}

	public void setEsbTemplate(AbstractEsbJmsTemplate esbTemplate) {
		this.esbTemplate = esbTemplate;
	}

	/**
	 * Fonction de filtre nécessaire pour filtrer les messages de test et
	 * renvoyer les messages avec le préfixe TEST sur la valeur de
	 * l'attribut ServiceDestination
	 *
	 * @param message : le message à filtrer
	 * @return true si le message est un message de test, false si
	 *         non.
	 * @throws Exception
	 */
	protected boolean filterTestMessage(EsbMessageImpl message) throws Exception {
		if (this.deliverTestMessages == false && message.isTest()) {
			EsbMessageImpl replyTestMessage = (EsbMessageImpl) EsbMessageFactory.createMessage(message);
			replyTestMessage.setBusinessId(message.getBusinessId());
			replyTestMessage.setServiceDestination(MESSAGE_TEST_REPLY_QUEUE_PREFIX + message.getServiceDestination());
			replyTestMessage.setBusinessUser(message.getBusinessUser());
			replyTestMessage.setDomain(message.getDomain());
			replyTestMessage.setContext(message.getContext());
			replyTestMessage.setApplication(message.getApplication());
			replyTestMessage.setTest();
			esbTemplate.sendMessage(replyTestMessage);
			return true;
		}
		else {
			return false;
		}
	}
}
