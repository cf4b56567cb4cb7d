/*
 * Tests the Camel processors of the ESB library, each bound to its own direct: endpoint in a
 * CamelContext rebuilt before every test. One RaftEsbStore, pointed at a RaftStoreStub, is shared
 * by the byte processors and MoveBodyToAttachmentProcessor. Tests can therefore read attachments a
 * route wrote with store.get, and prepare attachments a route reads with store.store. Each test
 * sends a body and a header map with request, then inspects the out message if one exists,
 * otherwise the in message. After each test the context is stopped and the stub closed.
 */
package ch.vd.technical.esb.camel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.camel.xslt.ClassloaderUriResolver;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.stubs.RaftStoreStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultMessage;
import org.apache.camel.impl.SimpleRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

public class CamelProcessorsTest {

	private final RaftStoreStub raft = new RaftStoreStub();
	private final RaftEsbStore store = new RaftEsbStore();
	/**
	 * camel and producer are built anew in startCamel, so routes and processor settings never
	 * carry over from one test to the next.
	 */
	private CamelContext camel;
	private ProducerTemplate producer;

	@Before
	public void startCamel() throws Exception {
		raft.start(0);
		store.setEndpoint(raft.getEndpoint());

		// textIn gets domain, context, application, destination and reply queue. The
		// textInNoDomain route uses a processor with none of these set, to trigger the
		// missing-domain error.
		final DefaultTextMessageInProcessor textIn = new DefaultTextMessageInProcessor();
		textIn.setDomain("dom");
		textIn.setContext("ctx");
		textIn.setApplication("app");
		textIn.setServiceDestination("service");
		textIn.setServiceReplyTo("replies");
		final DefaultTextMessageOutProcessor textOutNoHeaders = new DefaultTextMessageOutProcessor();
		// With copying off, the custom header kind is dropped here but kept by the default textOut
		// route.
		textOutNoHeaders.setCopyHeaders(false);
		final DefaultByteMessageInProcessor byteIn = new DefaultByteMessageInProcessor();
		byteIn.setStore(store);
		byteIn.setDomain("dom");
		byteIn.setContext("ctx");
		byteIn.setApplication("app");
		byteIn.setServiceDestination("service");
		final DefaultByteMessageOutProcessor byteOut = new DefaultByteMessageOutProcessor();
		byteOut.setStore(store);
		final DefaultByteToTextMessageOutProcessor byteToText = new DefaultByteToTextMessageOutProcessor();
		// ISO-8859-1 matches the charset of the bytes stored in
		// byteOutProcessorsGiveAttachmentBack.
		byteToText.setEncoding("ISO-8859-1");
		final MoveBodyToAttachmentProcessor move = new MoveBodyToAttachmentProcessor();
		move.setEsbStore(store);
		final StoreBody storeBody = new StoreBody();

		SimpleRegistry registry = new SimpleRegistry();
		registry.put("classloaderResolver", new ClassloaderUriResolver());
		camel = new DefaultCamelContext(registry);
		camel.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				// IllegalStateException is marked handled and passed to ExceptionCatcherProcessor,
				// so direct:fail returns a message that carries the exception headers.
				onException(IllegalStateException.class).handled(true).process(new ExceptionCatcherProcessor());
				from("direct:textIn").process(textIn);
				from("direct:textInNoDomain").process(new DefaultTextMessageInProcessor());
				from("direct:textOut").process(new DefaultTextMessageOutProcessor());
				from("direct:textOutNoHeaders").process(textOutNoHeaders);
				from("direct:byteIn").process(byteIn);
				from("direct:byteOut").process(byteOut);
				from("direct:byteToText").process(byteToText);
				from("direct:move").process(move);
				from("direct:fail").throwException(new IllegalStateException("boom"));
				// The body is pushed, replaced by "changed", then popped.
				// storeBodyGivesFirstBodyBack expects the first body back.
				from("direct:storeBody").bean(storeBody, "push").setBody(constant("changed")).bean(storeBody, "pop");
				// The #classloaderResolver option names the ClassloaderUriResolver put in the
				// registry, so includes in the stylesheet are resolved on the classpath.
				from("direct:xslt").to("xslt:xslt/main.xsl?uriResolver=#classloaderResolver");
				// The out message is prepared as a response to the in message. "context" is passed
				// as an extra header to copy, and responseIsPreparedFromRequest checks that it
				// arrives.
				from("direct:respond").process(exchange -> new CamelEsbMessageAdapter(exchange.getOut()).prepareForResponseWithHeaders(
						new CamelEsbMessageAdapter(exchange.getIn()), new String[] { "context" }));
			}
		});
		camel.start();
		producer = camel.createProducerTemplate();
	}

	@After
	public void stopCamel() throws Exception {
		camel.stop();
		raft.close();
	}

	/**
	 * request returns the exchange even when a processor fails, so tests read errors with
	 * getException instead of catching them.
	 */
	private Exchange send(String endpoint, final Object body, final Map<String, Object> headers) {
		return producer.request(endpoint, exchange -> {
			exchange.getIn().setBody(body);
			exchange.getIn().setHeaders(headers);
		});
	}

	/**
	 * Some processors write to the out message and others to the in message; result takes out only
	 * when the exchange has one.
	 */
	private static Message result(Exchange exchange) {
		return exchange.hasOut() ? exchange.getOut() : exchange.getIn();
	}

	/**
	 * Arguments alternate name and value. An odd count makes namesAndValues[i + 1] run past the
	 * end of the array.
	 */
	private static Map<String, Object> headers(Object... namesAndValues) {
		Map<String, Object> headers = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			headers.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return headers;
	}

	/**
	 * Stores data under dom, ctx and app, the same values as the byte processors. The returned
	 * reference is what tests put in attachment_data.
	 */
	private String stored(byte[] data) throws Exception {
		return store.store("dom", "ctx", "app", new ByteArrayInputStream(data));
	}

	@Test
	public void textInProcessorSetsEsbHeaders() {
		Message out = result(send("direct:textIn", "hello", headers("JMSMessageID", "ID:1", "JMSTimestamp", 1000L, "context", "senderCtx")));

		// creationDate and sendDate both come from JMSTimestamp, formatted in local time with
		// milliseconds; for 1000 ms this is one second after the epoch.
		String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S").format(new Date(1000L));
		assertEquals("ID:1", out.getHeader("messageId"));
		// businessId takes the JMSMessageID. The context header "senderCtx" from the incoming
		// message wins over the processor's "ctx", and businessUser is "esb" although textIn sets
		// no business user.
		assertEquals("ID:1", out.getHeader("businessId"));
		assertEquals(date, out.getHeader("creationDate"));
		assertEquals(date, out.getHeader("sendDate"));
		assertEquals("dom", out.getHeader("domain"));
		assertEquals("senderCtx", out.getHeader("context"));
		assertEquals("app", out.getHeader("application"));
		assertEquals("esb", out.getHeader("businessUser"));
		assertEquals("service", out.getHeader("serviceDestination"));
		assertEquals("replies", out.getHeader("serviceReplyTo"));

		Exchange failed = send("direct:textInNoDomain", "hello", headers("JMSMessageID", "ID:2", "JMSTimestamp", 1000L));
		assertEquals("domain must be set", failed.getException().getMessage());
	}

	@Test
	public void textOutProcessorCopiesCustomHeadersOnly() {
		// Only custom headers pass: kind is kept, while businessId, the JMS header and the
		// attachment_ header are removed. receiveDate is added.
		Map<String, Object> in = headers("kind", "a", "businessId", "b-1", "JMSMessageID", "ID:1", "attachment_data", "http://localhost/x");
		Message out = result(send("direct:textOut", "<doc/>", in));

		assertEquals("<doc/>", out.getBody(String.class));
		assertNotNull(out.getHeader("receiveDate"));
		assertEquals("a", out.getHeader("kind"));
		assertNull(out.getHeader("businessId"));
		assertNull(out.getHeader("JMSMessageID"));
		assertNull(out.getHeader("attachment_data"));

		assertNull(result(send("direct:textOutNoHeaders", "<doc/>", in)).getHeader("kind"));
	}

	@Test
	public void byteInProcessorStoresBodyAsAttachment() throws Exception {
		Message out = result(send("direct:byteIn", new byte[] { 1, 2, 3 }, headers("kind", "a", "JMSMessageID", "ID:1")));

		// The byte body is written to the store, and its reference put in attachment_data; reading
		// that reference gives back the same three bytes.
		assertArrayEquals(new byte[] { 1, 2, 3 }, StreamUtils.copyToByteArray(store.get((String) out.getHeader("attachment_data"))));
		assertEquals("dom", out.getHeader("domain"));
		assertEquals("ctx", out.getHeader("context"));
		assertEquals("app", out.getHeader("application"));
		assertEquals("service", out.getHeader("serviceDestination"));
		assertNotNull(out.getHeader("creationDate"));
		assertEquals("a", out.getHeader("kind"));
		assertNull(out.getHeader("JMSMessageID"));
	}

	@Test
	public void byteOutProcessorsGiveAttachmentBack() throws Exception {
		// "hé" is stored as two ISO-8859-1 bytes. byteOut returns those bytes unchanged as a
		// stream, and byteToText decodes them back to "hé".
		Map<String, Object> in = headers("attachment_data", stored("h\u00e9".getBytes("ISO-8859-1")), "kind", "a");

		Message bytes = result(send("direct:byteOut", "<empty/>", in));
		assertArrayEquals("h\u00e9".getBytes("ISO-8859-1"), StreamUtils.copyToByteArray(bytes.getBody(InputStream.class)));
		assertEquals("a", bytes.getHeader("kind"));

		Message text = result(send("direct:byteToText", "<empty/>", in));
		assertEquals("h\u00e9", text.getBody(String.class));
		assertNotNull(text.getHeader("receiveDate"));

		// With no attachment_data header, the exception stays on the exchange and its message is
		// also copied to the ErrorMsg header of the out message.
		Exchange missing = send("direct:byteToText", "<empty/>", headers("kind", "a"));
		String error = "Le message ne contient pas d'attachement avec le nom data";
		assertEquals(error, missing.getException().getMessage());
		assertEquals(error, missing.getOut().getHeader("ErrorMsg"));
	}

	@Test
	public void moveBodyToAttachmentEmptiesBody() throws Exception {
		Message out = result(send("direct:move", "<doc>1</doc>", headers("domain", "dom", "context", "ctx", "application", "app")));

		// The body becomes <empty/>, and the old body is stored with an XML declaration, hence
		// endsWith.
		assertEquals("<empty/>", out.getBody(String.class));
		String stored = new String(StreamUtils.copyToByteArray(store.get((String) out.getHeader("attachment_data"))), "UTF-8");
		assertTrue(stored, stored.endsWith("<doc>1</doc>"));
	}

	@Test
	public void exceptionCatcherPutsExceptionInHeaders() {
		Message out = result(send("direct:fail", "<doc/>", headers()));

		assertEquals("boom", out.getHeader("exceptionMessage"));
		// exceptionTrace holds the stack trace as text, starting with the class name and the
		// message.
		assertTrue(out.getHeader("exceptionTrace", String.class).startsWith("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void storeBodyGivesFirstBodyBack() {
		assertEquals("<doc/>", result(send("direct:storeBody", "<doc/>", headers())).getBody(String.class));
	}

	@Test
	public void classloaderUriResolverResolvesIncludesOnClasspath() throws Exception {
		String out = result(send("direct:xslt", "<in>x</in>", headers())).getBody(String.class);
		assertTrue(out, out.endsWith("<out>included x</out>"));
		try {
			new ClassloaderUriResolver().resolve("xslt/missing.xsl", null);
			fail("missing stylesheet resolved");
		} catch (TransformerException e) {
			assertEquals("href 'xslt/missing.xsl' not found on the classpath", e.getMessage());
		}
	}

	@Test
	public void responseIsPreparedFromRequest() {
		Map<String, Object> request = headers("kind", "a", "businessId", "b-1", "serviceReplyTo", "replies", "context", "ctx", "messageId", "m-1");
		Message response = result(send("direct:respond", "<request/>", request));

		assertEquals("a", response.getHeader("kind"));
		assertEquals("ctx", response.getHeader("context"));
		assertEquals("b-1", response.getHeader("businessCorrelationId"));
		assertEquals("replies", response.getHeader("serviceDestination"));
		assertNull(response.getHeader("messageId"));
		assertEquals("<empty/>", response.getBody(String.class));

		// <empty/> does not count as an empty body, while a null body and a body of blanks both
		// do.
		assertFalse(new CamelEsbMessageAdapter(response).isBodyEmpty());
		DefaultMessage blank = new DefaultMessage(camel);
		assertTrue(new CamelEsbMessageAdapter(blank).isBodyEmpty());
		blank.setBody("  ");
		assertTrue(new CamelEsbMessageAdapter(blank).isBodyEmpty());
	}
}
