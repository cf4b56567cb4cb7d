package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.SessionCallback;

/**
 * Classe Template permettant de faire des appels synchrone sur ESB
 *
 */
public class EsbSyncJmsTemplate extends AbstractEsbJmsTemplate implements InitializingBean, DisposableBean, MessageListener {

	private static final Logger LOG = LoggerFactory.getLogger(EsbSyncJmsTemplate.class);

	public static final String ESB_SYNC_CORRELATION_ID = "syncUid";
	public static final String ESB_SYNC_CLUSTER_ID = "syncClusterId";

	private String replyTo = null;
	private String clusterId = null;
	private Map<String, EsbMessage> waitingReceiver = Collections.synchronizedMap(new HashMap<String, EsbMessage>());
	private EsbMessageListenerContainer listenerContainer = null;
	private EsbMessageListener esbMessageListener = null;
	private int concurrentConsumers = 1;

	public EsbMessageListener getEsbMessageListener() {
		return esbMessageListener;
	}

	public void setEsbMessageListener(EsbMessageListener esbMessageListener) {
		this.esbMessageListener = esbMessageListener;
	}

	public void start() {
		this.listenerContainer.start();
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		listenerContainer = new EsbMessageListenerContainer();
		listenerContainer.setConnectionFactory(connectionFactory);
		if (clusterId != null) {
			listenerContainer.setMessageSelector(ESB_SYNC_CLUSTER_ID + " = '" + clusterId + "'");
		}
		listenerContainer.setDestinationName(replyTo);
		listenerContainer.setMessageListener(this);
		listenerContainer.setSessionTransacted(true);
		listenerContainer.setConcurrentConsumers(getConcurrentConsumers());
		if (esbMessageListener != null) {
			if (esbMessageListener.getEsbTemplate() != null && esbMessageListener.getEsbTemplate() != this) {
				throw new IllegalArgumentException("esbMessageListener should not have an esbtemplate already defined");
			}
			esbMessageListener.setEsbTemplate(this);
		}
		listenerContainer.afterPropertiesSet();
	}

	@Override
	public void destroy() throws Exception {
		listenerContainer.destroy();
		listenerContainer = null;
	}

	/**
	 * Invocation synchrone d'un message ESB
	 *
	 *
	 * @param esbMessage
	 *            Message à envoyer
	 * @return la réponse reçue, ou null si le délai d'attente est dépassé
	 */
	public EsbMessage invoke(final EsbMessage esbMessage) throws Exception {
		return invoke(esbMessage, receiveTimeout);
	}

	/**
	 * Invocation synchrone d'un message ESB
	 *
	 *
	 * @param esbMessage
	 *            Message à envoyer
	 * @param timeout
	 *            le temps (en millisecondes) d'attente de la réponse
	 * @return la réponse reçue, ou null si le délai d'attente est dépassé
	 */
	@SuppressWarnings({ "unchecked" })
	public EsbMessage invoke(final EsbMessage esbMessage, long timeout) throws Exception {

		final String replyId = UUID.randomUUID().toString();

		((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CORRELATION_ID, replyId);
		if (clusterId != null) {
			((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CLUSTER_ID, clusterId);
		}

		((EsbMessageImpl) esbMessage).addHeaderInternal(EsbMessageImpl.ESB_CLIENT_TIMEOUT, Long.toString(timeout));

		// protection si le replyTo du template synchrone n'est pas défini notamment
		// dans le cas d'un message entrant déjà renseigné
		String serviceReplyTo = esbMessage.getServiceReplyTo() != null ? esbMessage.getServiceReplyTo() : getReplyTo();

		esbMessage.setServiceReplyTo(serviceReplyTo);

		prepareMessageBeforeSend(esbMessage);

		final JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setSessionTransacted(false);

		EsbMessage reply = (EsbMessage) template.execute(new SessionCallback() {
			@Override
			public Object doInJms(Session session) throws JMSException {

				EsbMessage receivedMessage = null;

				Destination dest = template.getDestinationResolver().resolveDestinationName(session,
						getDestinationName(esbMessage), false);

				// Creation du producer
				MessageProducer producer = session.createProducer(dest);

				try {
					waitingReceiver.put(replyId, null);
					LOG.debug("sending " + esbMessage.getMessageId() + " to " + esbMessage.getServiceDestination());
					producer.send(dest, JmsMarshaler.toJms(esbMessage, session, esbStore));
					receivedMessage = waitSyncResponse(timeout, replyId);

					return receivedMessage;
				} catch (Exception e) {
					waitingReceiver.remove(replyId);
					e.printStackTrace();
					JMSException ex = new JMSException("Erreur à la reception d'un message JMS");
					ex.setLinkedException(e);
					throw ex;
				}
			}
		}, true);
		return reply;
	}

	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, String serviceDestination, String serviceReplyTo) throws Exception {
		return invoke(esbMessages, serviceDestination, serviceReplyTo, getReceiveTimeout());
	}

	/**
	 * Invocation synchrone d'une liste de messages ESB
	 *
	 *
	 * @param esbMessages
	 *            Messages à envoyer
	 * @return la réponse reçue, ou null si le délai d'attente est dépassé
	 */
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, String serviceDestination) throws Exception {
		return invoke(esbMessages, serviceDestination, getReplyTo(), getReceiveTimeout());
	}

	/**
	 * Invocation synchrone d'une liste de messages ESB
	 *
	 *
	 * @param esbMessages
	 *            Messages à envoyer
	 * @param serviceReplyTo
	 *            ignoré, la destination de retour du template est utilisée
	 * @param timeout
	 *            le temps (en millisecondes) d'attente de la réponse
	 * @return la réponse reçue, ou null si le délai d'attente est dépassé
	 */
	@SuppressWarnings({ "unchecked" })
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, String serviceDestination, String serviceReplyTo, long timeout) throws Exception {
		return invoke(esbMessages, serviceDestination, timeout);
	}

	@SuppressWarnings({ "unchecked" })
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, String serviceDestination, final long timeout) throws Exception {

		final String replyId = UUID.randomUUID().toString();

		String destinationTmp = null;

		for (EsbMessage esbMessage : esbMessages) {
			esbMessage.setServiceReplyTo(getReplyTo());
			esbMessage.setServiceDestination(serviceDestination);

			if (clusterId != null) {
				((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CLUSTER_ID, clusterId);
			}

			((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CORRELATION_ID, replyId);

			((EsbMessageImpl) esbMessage).addHeaderInternal(EsbMessageImpl.ESB_CLIENT_TIMEOUT, Long.toString(timeout));

			prepareMessageBeforeSend(esbMessage);

			if (destinationTmp == null) {
				// destination est identique pour tous les messages.
				destinationTmp = getDestinationName(esbMessage);
			}
		}

		final String destination = destinationTmp;

		final JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setSessionTransacted(true);

		EsbMessage reply = (EsbMessage) template.execute(new SessionCallback() {
			@Override
			public Object doInJms(Session session) throws JMSException {

				EsbMessage receivedMessage = null;

				Destination dest = template.getDestinationResolver().resolveDestinationName(session, destination, false);
				// Creation du producer
				MessageProducer producer = session.createProducer(dest);

				try {
					waitingReceiver.put(replyId, null);
					for (EsbMessage esbMessage : esbMessages) {
						producer.send(dest, JmsMarshaler.toJms(esbMessage, session, esbStore));
						LOG.debug("send " + esbMessage.getMessageId() + " to " + esbMessage.getServiceDestination());
					}
					session.commit();
					receivedMessage = waitSyncResponse(timeout, replyId);
				} catch (Exception e) {
					waitingReceiver.remove(replyId);
					e.printStackTrace();
					JMSException ex = new JMSException("Erreur d'envoi ou reception ");
					ex.setLinkedException(e);
					throw ex;
				}
				session.commit();
				return receivedMessage;
			}
		}, true);
		return reply;
	}

	public String getReplyTo() {
		return replyTo;
	}

	@Required
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * Attend une réponse synchrone
	 *
	 * @param timeout
	 *            le temps (en millisecondes) d'attente de la réponse
	 * @param replyId
	 * @return la réponse reçue, ou null si le délai d'attente est dépassé
	 */
	private EsbMessage waitSyncResponse(long timeout, String replyId) throws InterruptedException {

		long maxTime = timeout == RECEIVE_TIMEOUT_INDEFINITE_WAIT ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		long currentTime = System.currentTimeMillis();

		EsbMessage receivedMessage = null;
		synchronized (waitingReceiver) {
			receivedMessage = waitingReceiver.get(replyId);
			while (receivedMessage == null && currentTime < maxTime) {
				LOG.debug("waiting notification for replyId=" + replyId);
				waitingReceiver.wait(maxTime - currentTime);
				LOG.debug("received notification, replyId=" + replyId);
				receivedMessage = waitingReceiver.get(replyId);
				LOG.debug("looking message for replyId=" + replyId + " : " + receivedMessage);
				if (receivedMessage != null) {
					LOG.debug("message received, unregister for replyId=" + replyId);
				} else {
					// la notification était destinée à un autre receveur : on la transmet
					waitingReceiver.notify();
				}
				currentTime = System.currentTimeMillis();
			}
			waitingReceiver.remove(replyId);
			if (receivedMessage == null) {
				LOG.debug("timeout reached for replyId=" + replyId);
			} else {
				LOG.debug("message received for replyId=" + replyId);
			}
		}
		return receivedMessage;
	}

	/**
	 * Listener à la réponse
	 */
	@Override
	public void onMessage(Message message) {

		try {

			if (message instanceof TextMessage) {

				TextMessage tm = (TextMessage) message;

				String origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();

				// On reconstruit le message ESB
				EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, getEsbStore());

				m.setServiceDestination(origineDestinationName);
				m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(m.getServiceDestination()));

				m.addHeaderInternal(EsbMessage.MESSAGE_RECEIVE_DATE, getCurrentDateAsString());

				// Traitement du message
				if (!m.isInternal()) {
					ack(m, origineDestinationName);
				}
				onEsbMessage(m);
			} else {
				throw new Exception("JMS Message must be a TextMessage");
			}
		} catch (Exception e) {
			// L'architecture de spring ne permet pas de lever une exception
			// générique dans la signature de
			// la méthode onMessage
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gestion d'un message reçu
	 *
	 * @param message
	 */
	public void onEsbMessage(EsbMessage message) throws Exception {

		String replyId = message.getHeader(ESB_SYNC_CORRELATION_ID);
		boolean received = false;
		LOG.debug("received message with replyId=" + replyId);
		synchronized (waitingReceiver) {
			if (waitingReceiver.containsKey(replyId)) {
				LOG.debug("notifying waiting receiver");
				waitingReceiver.put(replyId, message);
				waitingReceiver.notify();
				received = true;
			}
		}
		if (esbMessageListener != null && !received) {
			LOG.debug("calling message listener");
			esbMessageListener.onEsbMessage(message);
		}
		LOG.debug("message done with replyId=" + replyId);
	}

	public int getConcurrentConsumers() {
		return concurrentConsumers;
	}

	public void setConcurrentConsumers(int concurrentConsumers) {
		this.concurrentConsumers = concurrentConsumers;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

}
