/*
 * Fills in missing audit attributes on an incoming Camel message. The in message is wrapped in a
 * CamelEsbMessageAdapter. For each attribute the sender left null, a value is taken from the JMS
 * headers or from the fields set through the setters, so those fields must be configured before
 * the route runs. Domain, context, application and service destination are mandatory: if neither
 * the message nor the configuration supplies one, processing stops with an exception. Attributes
 * the sender already set are never overwritten.
 */
package ch.vd.technical.esb.camel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTextMessageInProcessor implements Processor {

	private final static Logger log = LoggerFactory
			.getLogger(DefaultTextMessageInProcessor.class);

	/**
	 * Route-level defaults, used only when the incoming message lacks the matching attribute; a
	 * null field means there is no default.
	 */
	private String domain;
	private String context;
	private String application;
	private String businessUser;
	private String serviceDestination;
	private String serviceReplyTo;

	public void process(Exchange exchange) throws Exception {

		// Created on each call rather than shared. The single S prints milliseconds unpadded, so 5
		// ms gives ".5" and 123 ms gives ".123".
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.S");

		// Create the EsbAuditMessage adapter
		CamelEsbMessageAdapter in = new CamelEsbMessageAdapter(exchange
				.getIn());

		// Retrieve MessageId and code date
		String messageId = in.getMessage().getHeader("JMSMessageID",
				String.class);
		Long jmsTimestamp = in.getMessage().getHeader("JMSTimestamp", Long.class);
		// Without a JMSTimestamp header the current time is used instead, so the date text below
		// is never null.
		Date jmsDate = jmsTimestamp != null ? new Date(jmsTimestamp) : new Date();
		String textDate = sdf.format(jmsDate);

		// Set the createDate attribut if it is not set by the sender
		// Set the sendDate attribut if it is not set by the sender
		// Message ID is mandatory constituant of AuditHeader
		// when using default processor, message Id is set to the broker's
		// one.
		if (null == in.getMessageId()) {
			// The broker's message ID is used only when the sender gave none; it can itself be
			// null if the JMSMessageID header is absent.
			in.getMessage().setHeader("messageId", messageId);
		}
		if (null == in.getMessageCreationDate()) {
			in.getMessage().setHeader("creationDate", textDate);
		}
		if (null == in.getMessageSendDate()) {
			in.getMessage().setHeader("sendDate", textDate);
		}

		// Set the mandatory attributes according to the route configuration
		if (null == in.getDomain()) {
			if (domain == null) {
				throw new Exception("domain must be set");
			} else {
				in.setDomain(domain);
			}
		}

		if (null == in.getContext()) {
			if (context == null) {
				throw new Exception("context must be set");
			} else {
				in.setContext(context);
			}
		}
		if (null == in.getApplication()) {
			if (application == null) {
				throw new Exception("application must be set");
			} else {
				in.setApplication(application);
			}
		}
		// The business ID falls back to the same broker message ID used above.
		if (null == in.getBusinessId()) {
			in.setBusinessId(messageId);
		}
		// Business user is the only attribute with a hard-coded fallback, "esb", so after this
		// step it is always set.
		if (null == in.getBusinessUser()) {
			if (null != businessUser) {
				in.setBusinessUser(businessUser);
			} else {
				in.setBusinessUser("esb");
			}
		}
		if (null == in.getServiceDestination()) {
			if (serviceDestination == null) {
				throw new Exception("serviceDestination must be set");
			} else {
				in.setServiceDestination(serviceDestination);
			}
		}
		// Reply-to is optional: it stays null when neither the message nor the configuration gives
		// one, and no exception is raised.
		if (null == in.getServiceReplyTo() && null != serviceReplyTo) {
			in.setServiceReplyTo(serviceReplyTo);
		}

		// The guard skips all the formatting when debug logging is off; the dates read back here
		// are either those just written or those the sender supplied.
		if (log.isDebugEnabled()) {
			log.debug("Add static audit attributs");
			log.debug("creationDate = "
					+ sdf.format(in.getMessageCreationDate()));
			log.debug("sendDate = " + sdf.format(in.getMessageSendDate()));
			log.debug("domain = " + in.getDomain());
			log.debug("context = " + in.getContext());
			log.debug("application = " + in.getApplication());
			log.debug("businessId = " + in.getBusinessId());
			log.debug("businessUser = " + in.getBusinessUser());
			log.debug("serviceDestination = " + in.getServiceDestination());
			log.debug("serviceReplyTo = " + in.getServiceReplyTo());
		}
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getBusinessUser() {
		return businessUser;
	}

	public void setBusinessUser(String businessUser) {
		this.businessUser = businessUser;
	}

	public String getServiceDestination() {
		return serviceDestination;
	}

	public void setServiceDestination(String serviceDestination) {
		this.serviceDestination = serviceDestination;
	}

	public String getServiceReplyTo() {
		return serviceReplyTo;
	}

	public void setServiceReplyTo(String serviceReplyTo) {
		this.serviceReplyTo = serviceReplyTo;
	}
}
