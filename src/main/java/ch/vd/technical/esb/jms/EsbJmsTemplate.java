/*
 * Adds blocking receives to the sending template; the four receive methods differ only in using a
 * message selector and in reading the internal form of the destination. Each receive opens a fresh
 * Spring JmsTemplate with the inherited receive timeout, unmarshals text messages with the esb
 * store, acks them through the inherited ack, and returns the message with its service destination
 * resolved.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;

import java.util.Collection;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;

public class EsbJmsTemplate extends AbstractEsbJmsTemplate {

	private static final Logger LOG = LoggerFactory.getLogger(EsbJmsTemplate.class);

	/**
	 * Spring's JmsTemplate treats -1 as a receive that returns at once when nothing is waiting;
	 * pass it to setReceiveTimeout.
	 */
	public static final long RECEIVE_TIMEOUT_NO_WAIT = -1;

	public EsbJmsTemplate() {
		super();
	}

	public EsbJmsTemplate(ConnectionFactory connectionFactory) {
		super();
		setConnectionFactory(connectionFactory);
	}

	public EsbJmsTemplate(ConnectionFactory connectionFactory, EsbStore esbStore) {
		super();
		setConnectionFactory(connectionFactory);
		setEsbStore(esbStore);
	}

	/**
	 * Each message is sent on its own, so if one fails the earlier ones are already sent and the
	 * rest are skipped.
	 */
	public void send(Collection<EsbMessage> esbMessages) throws Exception {
		for (EsbMessage currentEsbMessage : esbMessages) {
			send(currentEsbMessage);
		}
	}

	public EsbMessage receive(String destinationName) throws Exception {
		return receiveMessage(destinationName, null, false, false);
	}

	public EsbMessage receiveInternal(String destinationName) throws Exception {
		return receiveMessage(destinationName, null, false, true);
	}

	public EsbMessage receiveSelected(String destinationName, String selector) throws Exception {
		return receiveMessage(destinationName, selector, false, false);
	}

	public EsbMessage receiveSelectedInternal(String destinationName, String selector) throws Exception {
		return receiveMessage(destinationName, selector, false, true);
	}

	/**
	 * Loops until a text message arrives or a receive returns nothing; non-text messages are
	 * logged and dropped, and another read follows.
	 */
	private EsbMessage receiveMessage(String destinationName, String messageSelector, boolean isError, boolean isInternal) throws Exception {
		boolean timeout;
		destinationName = ServiceDestinationHelper.computeServiceDestination(destinationName, isInternal);
		String origineDestinationName = null;
		EsbMessageImpl receivedMessage;
		do {
			EsbMessageImpl m;
			Message message = null;
			boolean filtered = false;
			// A null destination name fails here, before any receive is attempted.
			if (destinationName != null) {
				JmsTemplate template = new JmsTemplate(connectionFactory);
				template.setReceiveTimeout(receiveTimeout);
				if (messageSelector != null) {
					message = template.receiveSelected(destinationName, messageSelector);
				}
				else {
					message = template.receive(destinationName);
				}
				// A null result ends the loop with no message to return.
				timeout = message == null;
				m = null;
				if (message != null) {
					if (message instanceof TextMessage) {
						TextMessage tm = (TextMessage) message;
						// The destination is cast to Queue; its name becomes the service
						// destination and is passed to ack as the origin.
						origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
						m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, esbStore);
						m.setServiceDestination(origineDestinationName);
						m.addHeaderInternal(EsbMessage.MESSAGE_RECEIVE_DATE, getCurrentDateAsString());
						receivedMessage = m;
					}
					else {
						LOG.warn("Thrown non text message with messageId = " + message.getJMSMessageID());
						receivedMessage = null;
					}
				}
				else
					receivedMessage = null;
			}
			else
				throw new Exception("Please set destinationName");
		}
		while (receivedMessage == null && !timeout);
		if (receivedMessage != null) {
			// Internal messages and reads from the audit queue itself are not acked; ack then adds
			// its own checks for ack, test and audit-context messages.
			if (!receivedMessage.isInternal() && !AUDIT_QUEUE_NAME.equals(destinationName)) {
				ack(receivedMessage, origineDestinationName);
			}
			// Resolved only after the ack, so the ack carries the raw queue name.
			receivedMessage.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(receivedMessage.getServiceDestination()));
		}
		return receivedMessage;
	}

	/**
	 * Only sendMessage reads this flag; receiveMessage does not apply it.
	 */
	public void setSessionTransacted(boolean sessionTransacted) {
		this.sessionTransacted = sessionTransacted;
	}
}
