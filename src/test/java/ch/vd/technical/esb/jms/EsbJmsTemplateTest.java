/*
 * Tests EsbJmsTemplate on the broker prepared by JmsTestSupport, using its template(),
 * receiveRaw(queue, selector, timeout), TIMEOUT and SHORT_TIMEOUT. Raw JMS reads check the
 * properties a sent message carries, the copy on the audit queue, and the acks written there on
 * receive. Reads with SHORT_TIMEOUT expect null, which shows that nothing was sent.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.TestMessages.valid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbStoreDataHandler;
import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.util.Arrays;

import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionMetaData;
import org.junit.Test;

public class EsbJmsTemplateTest extends JmsTestSupport {

	@Test
	public void sendPutsMessageOnItsQueueWithAuditCopy() throws Exception {
		EsbJmsTemplate template = template();
		EsbMessage m = valid("service", "b-1");
		template.send(m);

		// The raw message carries the template's domain and application, a sendDate, the client
		// version and the ActiveMQ provider version.
		Message sent = receiveRaw("service", null, TIMEOUT);
		assertEquals(m.getMessageId(), sent.getStringProperty("messageId"));
		assertNotNull(sent.getStringProperty("sendDate"));
		assertEquals("dom", sent.getStringProperty("domain"));
		assertEquals("app", sent.getStringProperty("application"));
		assertEquals(EsbClientVersion.getVersion(), sent.getStringProperty("esbClientVersion"));
		assertNotNull(EsbClientVersion.getVersion());
		assertEquals(ActiveMQConnectionMetaData.PROVIDER_VERSION, sent.getStringProperty("esbProviderVersion"));
		// Each plain send also leaves a copy on the audit queue, found here with a messageId
		// selector.
		assertNotNull(receiveRaw("audit", "messageId = '" + m.getMessageId() + "'", TIMEOUT));

		// A list is sent in its order, so b-2 is read before b-3.
		template.send(Arrays.asList(valid("service", "b-2"), valid("service", "b-3")));
		assertEquals("b-2", receiveRaw("service", null, TIMEOUT).getStringProperty("businessId"));
		assertEquals("b-3", receiveRaw("service", null, TIMEOUT).getStringProperty("businessId"));

		// sendInternal puts the message on the queue with the INTERNAL. prefix and writes no audit
		// copy.
		template.sendInternal(valid("service", "b-4"));
		assertEquals("b-4", receiveRaw("INTERNAL.service", null, TIMEOUT).getStringProperty("businessId"));
		assertNull(receiveRaw("audit", "businessId = 'b-4'", SHORT_TIMEOUT));

		BamMessage bam = EsbMessageFactory.createBamMessage();
		bam.setEventType("start");
		bam.setProcessDefinitionId("pd");
		bam.setProcessInstanceId("pi");
		bam.setTaskDefinitionId("td");
		bam.setBusinessUser("user");
		bam.setBusinessId("b-5");
		bam.setContext("ctx");
		template.sendBam(bam);
		assertEquals("start", receiveRaw("bam", null, TIMEOUT).getStringProperty("eventType"));

		EsbMessage invalid = valid("service", "b-6");
		invalid.removeHeader(EsbMessage.BUSINESS_ID);
		// Without businessId, send throws ESBValidationException and the queue stays empty.
		try {
			template.send(invalid);
			fail("message without businessId sent");
		} catch (ESBValidationException e) {
			assertNull(receiveRaw("service", null, SHORT_TIMEOUT));
		}
	}

	@Test
	public void receiveGivesMessageBackAndAcksIt() throws Exception {
		EsbJmsTemplate template = template();
		EsbMessage m = valid("service", "b-1");
		m.addHeader("kind", "a");
		m.addAttachment("data", "attached".getBytes());
		template.send(m);

		// The received message has its headers, body and receive date. Its attachment is an
		// EsbStoreDataHandler whose bytes come back from the store.
		EsbMessage received = template.receive("service");

		assertEquals(m.getMessageId(), received.getMessageId());
		assertEquals("a", received.getHeader("kind"));
		assertTrue(received.getBodyAsString().endsWith("<request>b-1</request>"));
		assertTrue(received.getAttachment("data") instanceof EsbStoreDataHandler);
		assertArrayEquals("attached".getBytes(), received.getAttachmentAsByteArray("data"));
		assertEquals("service", received.getServiceDestination());
		assertNotNull(received.getMessageReceiveDate());

		// Receiving writes an ack to the audit queue with isAck 'true', context "ack",
		// businessUser esbClientUser, and the message id and queue of the message received.
		Message ack = receiveRaw("audit", "isAck = 'true'", TIMEOUT);
		assertEquals("ack", ack.getStringProperty("context"));
		assertEquals("esbClientUser", ack.getStringProperty("businessUser"));
		assertEquals(received.getMessageId(), ack.getStringProperty("ackMessageId"));
		assertEquals("service", ack.getStringProperty("ackDestination"));
	}

	@Test
	public void receiveSelectedAndInternal() throws Exception {
		EsbJmsTemplate template = template();
		EsbMessage a = valid("service", "b-1");
		a.addHeader("kind", "a");
		EsbMessage b = valid("service", "b-2");
		b.addHeader("kind", "b");
		template.send(Arrays.asList(a, b));
		// The selector picks b-2 although b-1 was sent first.
		assertEquals("b-2", template.receiveSelected("service", "kind = 'b'").getBusinessId());

		template.sendInternal(valid("service", "b-3"));
		EsbMessage internal = template.receiveInternal("service");
		assertEquals("b-3", internal.getBusinessId());
		assertEquals("service", internal.getServiceDestination());

		EsbMessage c = valid("service", "b-4");
		c.addHeader("kind", "c");
		template.sendInternal(valid("service", "b-5"));
		template.sendInternal(c);
		assertEquals("b-4", template.receiveSelectedInternal("service", "kind = 'c'").getBusinessId());
		// The only ack allowed is the one for b-2, so the internal receives write no ack.
		assertNull(receiveRaw("audit", "isAck = 'true' AND businessId <> 'b-2'", SHORT_TIMEOUT));
	}

	@Test
	public void receiveWaitsBoundedAndNeedsDestination() throws Exception {
		EsbJmsTemplate template = template();
		template.setReceiveTimeout(SHORT_TIMEOUT);
		long start = System.currentTimeMillis();
		assertNull(template.receive("empty"));
		// On an empty queue, receive returns null after waiting about the receive timeout, with 50
		// ms of slack.
		assertTrue(System.currentTimeMillis() - start >= SHORT_TIMEOUT - 50);
		try {
			// A null destination fails with the message "Please set destinationName".
			template.receive(null);
			fail("no destination accepted");
		} catch (Exception e) {
			assertEquals("Please set destinationName", e.getMessage());
		}
	}
}
