/*
 * Tests EsbHttpTemplate against an EsbGatewayStub that requires a user and password, with
 * attachments kept in a RaftEsbStore on a RaftStoreStub. Both stubs start before each test and
 * close after it. Each request is a valid message with a reply queue and a custom header.
 * assertReply checks the message the gateway returns: correlation id from businessId, destination
 * from serviceReplyTo, custom header copied and body unchanged.
 */
package ch.vd.technical.esb.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.TestMessages;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.stubs.EsbGatewayStub;
import ch.vd.technical.esb.stubs.RaftStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EsbHttpTemplateTest {

	private RaftStoreStub raft = new RaftStoreStub();
	private EsbGatewayStub gateway = new EsbGatewayStub("user", "secret");
	private RaftEsbStore store = new RaftEsbStore();

	@Before
	public void start() throws Exception {
		raft.start(0);
		gateway.start(0);
		store.setEndpoint(raft.getEndpoint());
	}

	@After
	public void stop() throws Exception {
		gateway.close();
		raft.close();
	}

	private EsbHttpTemplate template(String password) {
		EsbHttpTemplate template = new EsbHttpTemplate("localhost", gateway.getPort(), "user", password, 5000, store);
		template.setDomain("dom");
		template.setApplication("app");
		return template;
	}

	private static EsbMessage request() throws Exception {
		EsbMessage m = TestMessages.valid("service", "b-1");
		m.setServiceReplyTo("caller");
		m.addHeader("custom", "c");
		return m;
	}

	private static void assertReply(EsbMessage reply) throws Exception {
		assertNotNull(reply);
		assertEquals("b-1", reply.getBusinessCorrelationId());
		assertEquals("caller", reply.getServiceDestination());
		assertEquals("c", reply.getHeader("custom"));
		assertTrue(reply.getBodyAsString(), reply.getBodyAsString().endsWith("<request>b-1</request>"));
	}

	@Test
	public void sendSyncGivesReplyWithBodyAndAttachment() throws Exception {
		EsbMessage request = request();
		request.addAttachment("data", "attached".getBytes());

		EsbMessage reply = template("secret").sendSync(request);

		assertReply(reply);
		assertArrayEquals("attached".getBytes(), reply.getAttachmentAsByteArray("data"));
		// A wrong password makes sendSync throw an EsbMessageException of type TECHNICAL, carrying
		// the gateway's UNAUTHORIZED_ERROR_CODE.
		try {
			template("wrong").sendSync(request());
			fail("wrong password accepted");
		} catch (EsbMessageException e) {
			assertEquals(ErrorType.TECHNICAL, e.getErrorType());
			assertEquals(EsbGatewayStub.UNAUTHORIZED_ERROR_CODE, e.getErrorCode());
		}
	}

	@Test
	public void asyncReplyIsReceivedOnceAndInvokePollsForIt() throws Exception {
		EsbHttpTemplate template = template("secret");
		// sendAsync returns an id, and receiveAsync gives the reply for it once. It returns null
		// when asked again for the same id, and null for an id never sent.
		String uid = template.sendAsync(request());
		assertReply(template.receiveAsync(uid));
		assertNull(template.receiveAsync(uid));
		assertNull(template.receiveAsync("unknown"));

		assertReply(template.invoke(request()));

		try {
			// A template built without arguments has no host, and sendAsync rejects it with
			// IllegalArgumentException.
			new EsbHttpTemplate().sendAsync(request());
			fail("no host accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("host must be set", e.getMessage());
		}
	}
}
