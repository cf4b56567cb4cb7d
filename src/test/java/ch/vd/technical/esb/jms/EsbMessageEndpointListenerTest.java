/*
 * Drives EsbMessageEndpointListener through an embedded broker. Each test wires a listener with a
 * template and the JMS transaction manager, starts a Spring container on a queue, sends a message,
 * then polls blocking queues for what reached the listener or the error handler. Messages sent
 * with send are read on the service queue. Messages sent through sent use sendInternal and are
 * read by listeners on INTERNAL.service.
 */
package ch.vd.technical.esb.jms;

import static ch.vd.technical.esb.TestMessages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.junit.Test;

public class EsbMessageEndpointListenerTest extends JmsTestSupport {

	/**
	 * Filled by the error handlers set in listen and in the transacted test. JUnit 4 makes a new
	 * instance for each test, so the queue starts empty every time.
	 */
	private final BlockingQueue<EsbMessageException> errors = new LinkedBlockingQueue<EsbMessageException>();

	/**
	 * afterPropertiesSet runs once every property is set, and the container starts only
	 * afterwards. This way the handler that routes failures into errors is already in place when
	 * the first message arrives.
	 */
	private RecordingListener listen(RecordingListener listener, String queue) throws Exception {
		listener.setEsbTemplate(template());
		listener.setTransactionManager(transactionManager);
		listener.setErrorHandler((message, e) -> errors.add(e));
		listener.afterPropertiesSet();
		listen(queue, listener);
		return listener;
	}

	/**
	 * Sends through sendInternal, which the tests pair with listeners on INTERNAL.service. The
	 * returned message lets a caller compare message ids.
	 */
	private EsbMessage sent(String businessId) throws Exception {
		EsbMessage m = valid("service", businessId);
		template().sendInternal(m);
		return m;
	}

	@Test
	public void messageIsDeliveredResolvedAndAcked() throws Exception {
		RecordingListener listener = listen(new RecordingListener(), "service");
		EsbMessage m = valid("service", "b-1");
		template().send(m);

		// The poll blocks for up to TIMEOUT; if nothing arrives, the test fails with a
		// NullPointerException rather than an assertion.
		EsbMessage received = listener.received.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		assertEquals(m.getMessageId(), received.getMessageId());
		assertEquals("service", received.getServiceDestination());
		assertNotNull(received.getMessageReceiveDate());
		// The acknowledgement is read without the library from the audit queue, filtered on isAck,
		// and must carry the delivered message's id in ackMessageId.
		Message ack = receiveRaw("audit", "isAck = 'true'", TIMEOUT);
		assertEquals(m.getMessageId(), ack.getStringProperty("ackMessageId"));
	}

	@Test
	public void testMessageIsAnsweredNotDelivered() throws Exception {
		RecordingListener listener = listen(new RecordingListener(), "service");
		EsbMessageImpl m = (EsbMessageImpl) valid("service", "b-1");
		// A message marked as a test must be answered on TEST.service, with isTest and the
		// business id, and must not reach onEsbMessage.
		m.setTest();
		template().send(m);

		Message answer = receiveRaw("TEST.service", null, TIMEOUT);
		assertEquals("true", answer.getStringProperty("isTest"));
		assertEquals("b-1", answer.getStringProperty("businessId"));
		// The short poll proves absence: nothing may reach the listener within SHORT_TIMEOUT.
		assertNull(listener.received.poll(SHORT_TIMEOUT, TimeUnit.MILLISECONDS));
	}

	@Test
	public void duplicateReachesErrorHandler() throws Exception {
		RecordingListener duplicates = new RecordingListener();
		// The duplicate handler answers true for every message, so each delivery counts as a
		// duplicate. The handler must then get a DUPLICATE error, and onEsbMessage must never run.
		duplicates.setDuplicateHandler(message -> true);
		listen(duplicates, "INTERNAL.service");
		sent("b-1");
		assertEquals(ErrorType.DUPLICATE, errors.poll(TIMEOUT, TimeUnit.MILLISECONDS).getErrorType());
		assertTrue(duplicates.received.isEmpty());
	}

	/**
	 * Shared by the two tests below, which differ only in decoupleTransaction. In both, the
	 * exception thrown by the listener must reach the handler with its message, type and code
	 * unchanged.
	 */
	private void assertFailureReachesErrorHandler(boolean decoupleTransaction) throws Exception {
		RecordingListener failing = new RecordingListener();
		failing.failure = "boom";
		failing.setDecoupleTransaction(decoupleTransaction);
		listen(failing, "INTERNAL.service");
		sent("b-1");
		EsbMessageException e = errors.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		assertEquals("boom", e.getMessage());
		assertEquals(ErrorType.BUSINESS, e.getErrorType());
		assertEquals("B-1", e.getErrorCode());
	}

	@Test
	public void failureReachesErrorHandlerInListenerTransaction() throws Exception {
		assertFailureReachesErrorHandler(false);
	}

	@Test
	public void failureReachesErrorHandlerInDecoupledTransaction() throws Exception {
		assertFailureReachesErrorHandler(true);
	}

	/**
	 * No error handler is set here, so the default one applies. After the failure the test expects
	 * the same message to be delivered a second time, seen as two receptions with the same id.
	 */
	@Test
	public void defaultErrorHandlerHasMessageRedelivered() throws Exception {
		RecordingListener failing = new RecordingListener();
		failing.failure = "boom";
		failing.setEsbTemplate(template());
		failing.setTransactionManager(transactionManager);
		failing.afterPropertiesSet();
		listen("INTERNAL.service", failing);
		EsbMessage m = sent("b-1");

		assertEquals(m.getMessageId(), failing.received.poll(TIMEOUT, TimeUnit.MILLISECONDS).getMessageId());
		assertEquals(m.getMessageId(), failing.received.poll(TIMEOUT, TimeUnit.MILLISECONDS).getMessageId());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void transactedListenerDeliversAndReportsFailure() throws Exception {
		BlockingQueue<EsbMessage> received = new LinkedBlockingQueue<EsbMessage>();
		// The deprecated transacted listener is checked the same way: b-1 is delivered normally,
		// and b-2 throws a BUSINESS error that must reach the handler.
		EsbMessageListenerTransacted listener = new EsbMessageListenerTransacted() {
			@Override
			public void onEsbMessage(EsbMessage esbMessage) throws EsbMessageException {
				received.add(esbMessage);
				if ("b-2".equals(esbMessage.getBusinessId())) {
					throw new EsbMessageException("boom", null, ErrorType.BUSINESS, "B-1");
				}
			}
		};
		listener.setEsbTemplate(template());
		listener.setTransactionManager(transactionManager);
		listener.setErrorHandler((message, e) -> errors.add(e));
		listener.afterPropertiesSet();
		listen("INTERNAL.service", listener);

		sent("b-1");
		// b-1 is awaited before b-2 is sent, which fixes the order of the two deliveries.
		assertEquals("b-1", received.poll(TIMEOUT, TimeUnit.MILLISECONDS).getBusinessId());
		sent("b-2");
		assertEquals(ErrorType.BUSINESS, errors.poll(TIMEOUT, TimeUnit.MILLISECONDS).getErrorType());
	}
}
