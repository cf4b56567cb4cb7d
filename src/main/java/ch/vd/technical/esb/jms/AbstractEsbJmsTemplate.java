/*
 * Sends ESB messages over JMS. send, sendInternal, sendBam and ack all end in sendMessage, which
 * checks that application and domain are set, stamps and validates the message in
 * prepareMessageBeforeSend, then opens a fresh Spring JmsTemplate on the shared connection
 * factory. The message is marshaled through a MessageCreator only once JmsTemplate has a session.
 * Ordinary messages are addressed to their service destination plus the audit queue in one send.
 * ack builds, from a received message, a reply bound for the audit queue, carrying the origin's
 * identity beside this template's own.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbProviderVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class AbstractEsbJmsTemplate {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractEsbJmsTemplate.class);
	/**
	 * Spring's JmsTemplate treats a receive timeout of 0 as waiting without limit, which is why it
	 * is the default for receiveTimeout below.
	 */
	public static final long RECEIVE_TIMEOUT_INDEFINITE_WAIT = 0;

	public static final String AUDIT_QUEUE_NAME = "audit";
	public static final String BAM_QUEUE_NAME = "bam";
	public static final String INTERNAL_QUEUE_PREFIX = "INTERNAL.";
	protected ConnectionFactory connectionFactory;
	protected long receiveTimeout = RECEIVE_TIMEOUT_INDEFINITE_WAIT;
	protected EsbStore esbStore;
	protected String application;
	protected String domain;
	/**
	 * Left null unless set, and sendMessage then keeps JmsTemplate's own default for session
	 * transactions.
	 */
	protected Boolean sessionTransacted;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	protected void prepareMessageBeforeSend(EsbMessage esbMessage) throws Exception {
		// Headers requis
		((EsbMessageImpl) esbMessage).setApplication(application);
		((EsbMessageImpl) esbMessage).setDomain(domain);
		((EsbMessageImpl) esbMessage).addHeaderInternal(EsbMessageImpl.ESB_CLIENT_VERSION, EsbClientVersion.getVersion());
		((EsbMessageImpl) esbMessage).addHeaderInternal(EsbMessageImpl.ESB_PROVIDER_VERSION, EsbProviderVersion.getVersion());

		EsbMessageImpl esbMessageImpl = (EsbMessageImpl) esbMessage;
		String destinationName = esbMessage.getServiceDestination();
		// The helper also receives the internal flag, and its result replaces the stored
		// destination that getDestinationName reads later.
		destinationName = ServiceDestinationHelper.computeServiceDestination(destinationName, esbMessageImpl.isInternal());
		esbMessage.setServiceDestination(destinationName);

		// The audit suffix goes only into this local copy for the duplicate check below; the
		// message keeps the plain destination, and getDestinationName repeats the same rule for
		// the actual send.
		if (!esbMessageImpl.isInternal() && !esbMessageImpl.isTest() && !esbMessageImpl.isAck()) {
			destinationName += ("," + AUDIT_QUEUE_NAME);
		}
		// Compares distinct names with all names in the comma list: "orders,audit" gives 2 and 2
		// and passes, while a destination already holding audit gives "orders,audit,audit", 2
		// against 3, and fails with IllegalArgumentException.
		Assert.isTrue(StringUtils.commaDelimitedListToSet(destinationName).size() == StringUtils.commaDelimitedListToStringArray(destinationName).length,
				"serviceDestination must not contains duplicate : " + destinationName);

		esbMessageImpl.validate();
		// Stamped after validation, so a message rejected above never carries a send date.
		esbMessageImpl.addHeaderInternal(EsbMessage.MESSAGE_SEND_DATE, getCurrentDateAsString());
	}

	/**
	 * Marshaling with esbStore happens inside JmsTemplate's session; any failure is logged and
	 * rethrown as JMSException, which JmsTemplate converts to its own unchecked exception.
	 */
	protected MessageCreator createMessageCreator(final EsbMessage esbMessage) {
		return new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				try {
					return JmsMarshaler.toJms(esbMessage, session, esbStore);
				}
				catch (Exception e) {
					LOG.error("Error marshaling message", e);
					throw new JMSException("Exception sending attachment to RaftService", e.getMessage());
				}
			}
		};
	}

	protected void sendMessage(EsbMessage esbMessage) throws Exception {
		// Checked on every send before any header is written, so a template missing either value
		// fails without touching the message.
		Assert.isTrue(application != null && domain != null, "application and domain attributs must be set");

		prepareMessageBeforeSend(esbMessage);

		// A new JmsTemplate for each send; only connectionFactory is shared between calls.
		JmsTemplate template = new JmsTemplate(connectionFactory);
		if (sessionTransacted != null) {
			template.setSessionTransacted(sessionTransacted);
		}
		// The destination is rebuilt here rather than reusing the local string from
		// prepareMessageBeforeSend, and the comma-joined list is passed to JmsTemplate as one
		// destination name.
		String destinationName = getDestinationName(esbMessage);
		template.send(destinationName, createMessageCreator(esbMessage));
	}

	protected String getCurrentDateAsString() {
		// A new formatter per call, so no SimpleDateFormat instance is shared between threads.
		return (new SimpleDateFormat(EsbMessage.DATE_FORMAT)).format(new Date());
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public EsbStore getEsbStore() {
		return esbStore;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public long getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * For a message to "orders" that is not internal, test or ack this returns "orders,audit";
	 * otherwise the destination comes back unchanged.
	 */
	protected String getDestinationName(EsbMessage esbMessage) {
		String destinationName = esbMessage.getServiceDestination();
		EsbMessageImpl esbMessageImpl = (EsbMessageImpl) esbMessage;
		if (!esbMessageImpl.isInternal() && !esbMessageImpl.isTest() && !esbMessageImpl.isAck()) {
			destinationName += ("," + AUDIT_QUEUE_NAME);
		}
		return destinationName;
	}

	public void ack(EsbMessage messageToAck, String origineDestinationName) throws Exception {
		EsbMessageImpl m = (EsbMessageImpl) messageToAck;
		// No ack is built for an ack, a test message or a message whose context is audit, so acks
		// never produce further acks.
		if (!m.isAck() && !m.isTest() && !m.getContext().equals(AUDIT_QUEUE_NAME)) {
			// The ESB_ORIG headers keep the received message's domain, context and application,
			// while DOMAIN and APPLICATION take this template's own values.
			EsbMessageImpl ackMessage = (EsbMessageImpl) EsbMessageFactory.createMessage(m);
			ackMessage.setAck();
			ackMessage.addHeaderInternal(EsbMessage.BUSINESS_USER, EsbMessageImpl.ESB_BUSINESS_USER);
			ackMessage.addHeaderInternal(EsbMessage.BUSINESS_ID, m.getBusinessId());
			ackMessage.addHeaderInternal(EsbMessageImpl.ESB_ACK_MESSAGE_ID, m.getMessageId());
			ackMessage.addHeaderInternal(EsbMessageImpl.ESB_ORIG_DOMAIN, m.getDomain());
			ackMessage.addHeaderInternal(EsbMessageImpl.ESB_ORIG_CONTEXT, m.getContext());
			ackMessage.addHeaderInternal(EsbMessageImpl.ESB_ORIG_APPLICATION, m.getApplication());
			ackMessage.addHeaderInternal(EsbMessageImpl.ESB_ACK_DESTINATION, origineDestinationName);
			ackMessage.addHeaderInternal(EsbMessage.DOMAIN, domain);
			ackMessage.addHeaderInternal(EsbMessage.CONTEXT, EsbMessageImpl.ESB_CONTEXT_ACK);
			ackMessage.addHeaderInternal(EsbMessage.APPLICATION, application);
			ackMessage.addHeaderInternal(EsbMessage.SERVICE_DESTINATION, AUDIT_QUEUE_NAME);
			// Being flagged as an ack, this message gets no extra audit suffix in sendMessage, so
			// the single audit destination passes the duplicate check.
			ackMessage.setServiceDestination(AUDIT_QUEUE_NAME);
			sendMessage(ackMessage);
		}
	}

	public void sendBam(BamMessage bamMessage) throws Exception {
		// Unless flagged internal, test or ack, the message is also addressed to the audit queue
		// by sendMessage.
		bamMessage.setServiceDestination(BAM_QUEUE_NAME);
		sendMessage(bamMessage);
	}

	public void sendInternal(EsbMessage esbMessage) throws Exception {
		((EsbMessageImpl) esbMessage).setInternal();
		sendMessage(esbMessage);
	}

	public void send(EsbMessage esbMessage) throws Exception {
		sendMessage(esbMessage);
	}
}
