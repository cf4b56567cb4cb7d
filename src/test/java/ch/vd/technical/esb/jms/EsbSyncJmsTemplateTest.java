/*
 * Checks request-reply through EsbSyncJmsTemplate over the embedded broker. Before each test the
 * template is configured with the store, domain, application and the replies queue, then started,
 * and a responding RecordingListener is put on the service queue. invoke sends a request and
 * returns the reply whose correlation header matches. Replies that arrive once the wait is over,
 * or that match no request, go to the listener set with setEsbMessageListener. The subclass @After
 * destroys the template before the base class stops the broker.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.TestMessages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.vd.technical.esb.EsbMessage;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EsbSyncJmsTemplateTest extends JmsTestSupport {

	private final EsbSyncJmsTemplate sync = new EsbSyncJmsTemplate();
	/**
	 * Collects the replies the template hands to its listener because no invoke is waiting for
	 * them.
	 */
	private final RecordingListener unexpectedReplies = new RecordingListener();

	/** The broker acknowledges a send to this queue only after the reply to it has had time to come back. */
	private static final String SLOW_ACK = "slowAck";

	/**
	 * After the broker has accepted a message for SLOW_ACK, this filter holds the send for
	 * SHORT_TIMEOUT. The responder's reply can therefore arrive before invoke has finished
	 * sending, and the last step of the first test checks that such an early reply is still
	 * returned.
	 */
	@Override
	protected BrokerPlugin[] brokerPlugins() {
		return new BrokerPlugin[] { broker -> new BrokerFilter(broker) {
			@Override
			public void send(ProducerBrokerExchange producer, org.apache.activemq.command.Message message) throws Exception {
				super.send(producer, message);
				if (SLOW_ACK.equals(message.getDestination().getPhysicalName())) {
					Thread.sleep(SHORT_TIMEOUT);
				}
			}
		} };
	}

	@Before
	public void startTemplateAndResponder() throws Exception {
		sync.setConnectionFactory(connectionFactory);
		sync.setEsbStore(store);
		sync.setDomain("dom");
		sync.setApplication("app");
		sync.setReplyTo("replies");
		sync.setEsbMessageListener(unexpectedReplies);
		sync.afterPropertiesSet();
		sync.start();

		respondOn("service");
	}

	/**
	 * Each call starts one more container; the base class destroys all of them after the test.
	 */
	private void respondOn(String queue) throws Exception {
		RecordingListener responder = new RecordingListener();
		responder.responder = true;
		responder.setEsbTemplate(template());
		responder.setTransactionManager(transactionManager);
		responder.afterPropertiesSet();
		listen(queue, responder);
	}

	@After
	public void stopTemplate() throws Exception {
		sync.destroy();
	}

	/**
	 * A reply matches when it carries the request's sync correlation header, has the request's
	 * business id as its business correlation id, and was sent to replies, which the template set
	 * as the request's reply-to.
	 */
	private static void assertReplyTo(EsbMessage request, EsbMessage reply) {
		assertNotNull(reply);
		assertEquals(request.getHeader(EsbSyncJmsTemplate.ESB_SYNC_CORRELATION_ID), reply.getHeader(EsbSyncJmsTemplate.ESB_SYNC_CORRELATION_ID));
		assertEquals(request.getBusinessId(), reply.getBusinessCorrelationId());
		assertEquals("replies", request.getServiceReplyTo());
		assertEquals("replies", reply.getServiceDestination());
	}

	/** The template keeps the default receiveTimeout, a wait with no limit: the timeout guards against a hang. */
	@Test(timeout = 3 * TIMEOUT)
	public void invokeGivesResponderReply() throws Exception {
		EsbMessage request = valid("service", "b-1");
		assertReplyTo(request, sync.invoke(request));

		EsbMessage timed = valid("service", "b-2");
		assertReplyTo(timed, sync.invoke(timed, TIMEOUT));

		// The list form sends to the destination given as argument, overriding the one on the
		// message; the last assertion sees this on the message itself.
		EsbMessage first = valid("ignored", "b-3");
		assertReplyTo(first, sync.invoke(Collections.singletonList(first), "service"));
		assertEquals("service", first.getServiceDestination());

		respondOn(SLOW_ACK);
		EsbMessage early = valid(SLOW_ACK, "b-4");
		assertReplyTo(early, sync.invoke(early));
	}

	@Test
	public void invokeWithoutResponderTimesOutAndLateOrStrayReplyReachesListener() throws Exception {
		EsbMessage request = valid("late", "b-1");
		long start = System.currentTimeMillis();
		// Nothing listens on late yet, so invoke returns null after the short timeout. The elapsed
		// time must be at least SHORT_TIMEOUT less a 50 ms margin.
		assertNull(sync.invoke(Collections.singletonList(request), "late", SHORT_TIMEOUT));
		assertTrue(System.currentTimeMillis() - start >= SHORT_TIMEOUT - 50);

		// A responder started now sends its reply after invoke has stopped waiting, so the reply
		// goes to the listener. The template has set itself as that listener's template, as the
		// next assertion checks.
		respondOn("late");
		EsbMessage late = unexpectedReplies.received.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		assertReplyTo(request, late);
		assertTrue(unexpectedReplies.getEsbTemplate() == sync);

		// A message on replies that answers no request also ends up with the listener.
		template().send(valid("replies", "stray"));
		EsbMessage stray = unexpectedReplies.received.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		assertEquals("stray", stray.getBusinessId());
	}
}
