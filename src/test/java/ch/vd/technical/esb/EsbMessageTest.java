/*
 * Unit tests of messages built by EsbMessageFactory: body conversions between string, stream, DOM
 * and bytes, attachments, rules for header names, validation, replies, BAM messages, and the date
 * and error type headers. Most checks go through the EsbMessage interface, while validate and the
 * flag and encoding methods are reached by casting to EsbMessageImpl or BamMessageImpl.
 */
package ch.vd.technical.esb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;

public class EsbMessageTest {

	@Test
	public void messageGivesBodyAndAttachmentBackAndValidates() throws Exception {
		EsbMessage m = EsbMessageFactory.createMessage();
		m.setBody("<doc><a>1</a></doc>");
		m.addAttachment("data", new byte[] { 1, 2, 3 });

		// endsWith is used rather than equals because the serialized body starts with an XML
		// declaration.
		assertTrue(m.getBodyAsString().endsWith("<doc><a>1</a></doc>"));
		Document document = m.getBodyAsDocument();
		assertEquals("doc", document.getDocumentElement().getNodeName());
		assertTrue(new String(m.getBodyAsByteArray(), "UTF-8").contains("<a>1</a>"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, m.getAttachmentAsByteArray("data"));

		// validate runs before the four mandatory headers are set and must throw; after
		// serviceDestination, businessUser, businessId and context are set, the same call must
		// pass.
		try {
			((EsbMessageImpl) m).validate();
			fail("mandatory headers are missing");
		} catch (ESBValidationException e) {
			// attendu
		}
		m.setServiceDestination("service");
		m.setBusinessUser("user");
		m.setBusinessId("b-1");
		m.setContext("ctx");
		((EsbMessageImpl) m).validate();
	}

	@Test
	public void bodyFlagsAndXmlAttachmentConvert() throws Exception {
		EsbMessageImpl m = (EsbMessageImpl) EsbMessageFactory.createMessage();
		m.setBody(new ByteArrayInputStream("<in>é</in>".getBytes("UTF-8")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is given as UTF-8 bytes and written out in ISO-8859-1; decoding with that
		// charset still gives the é, so the body is re-encoded, not copied byte for byte.
		m.bodyToOutputStream(out, "ISO-8859-1");
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").endsWith("<in>é</in>"));
		m.setBody(m.getBodyAsDocument());
		assertTrue(m.getBodyAsString().endsWith("<in>é</in>"));
		// A null body reads back as the element <empty/>.
		m.setBody((String) null);
		assertTrue(m.getBodyAsString().endsWith("<empty/>"));

		m.addXmlAttachment("xml", "<x/>");
		assertTrue(new String(m.getAttachmentAsByteArray("xml"), "UTF-8").endsWith("<x/>"));

		// The test, internal and ack flags all start false and all read true after their setters.
		assertFalse(m.isTest() || m.isInternal() || m.isAck());
		m.setTest();
		m.setInternal();
		m.setAck();
		assertTrue(m.isTest() && m.isInternal() && m.isAck());
	}

	@Test
	public void reservedNamesAreRefused() throws Exception {
		EsbMessage m = EsbMessageFactory.createMessage();
		// Each name here must be refused both as a header and as an attachment. The cases are
		// null, empty, a leading digit, "and" in two casings, the attachment_ prefix, names
		// containing "domain" or "Esb", and a JMSX name.
		for (String name : Arrays.asList(null, "", "1abc", "and", "AnD", "attachment_x", "xdomain", "esb", "myEsbFlag", "JMSXGroupID")) {
			try {
				m.addHeader(name, "v");
				fail("header name accepted: " + name);
			} catch (ESBValidationException e) {
				// attendu
			}
			try {
				m.addAttachment(name, new byte[0]);
				fail("attachment name accepted: " + name);
			} catch (ESBValidationException e) {
				// attendu
			}
		}
		// "myJmsKey" is accepted under both uses, and getCustomHeadersNames lists it.
		m.addHeader("myJmsKey", "v");
		m.addAttachment("myJmsKey", new byte[0]);
		assertEquals("v", m.getHeader("myJmsKey"));
		assertTrue(m.getCustomHeadersNames().contains("myJmsKey"));
	}

	@Test
	public void validateReportsEveryProblem() throws Exception {
		// One valid message gets four faults: a reserved destination, no businessUser, a context
		// with a space, and a businessId of 256 characters. The single exception text must name
		// all four, so validate collects its errors instead of stopping at the first one.
		EsbMessageImpl m = (EsbMessageImpl) TestMessages.valid("service", "b-1");
		m.setServiceDestination("esb");
		m.removeHeader(EsbMessage.BUSINESS_USER);
		m.setContext("my ctx");
		char[] longId = new char[256];
		Arrays.fill(longId, 'b');
		m.setBusinessId(new String(longId));
		try {
			m.validate();
			fail("invalid message accepted");
		} catch (ESBValidationException e) {
			String text = e.getMessage();
			assertTrue(text, text.contains("'esb' as serviceDestination is not allowed"));
			assertTrue(text, text.contains("businessUser is mandatory"));
			assertTrue(text, text.contains("Invalid value for field context"));
			assertTrue(text, text.contains("businessId value is too large"));
		}
	}

	@Test
	public void replyCorrelatesAndCopiesCustomHeaders() throws Exception {
		EsbMessage request = TestMessages.valid("service", "b-1");
		request.setServiceReplyTo("replyQueue");
		request.addHeader("custom", "c");

		// The reply gets a new messageId. Its businessCorrelationId comes from the request's
		// businessId, its destination from serviceReplyTo, and custom headers are copied.
		// businessId and context stay unset.
		EsbMessage reply = EsbMessageFactory.createMessage(request);

		assertFalse(request.getMessageId().equals(reply.getMessageId()));
		assertEquals("b-1", reply.getBusinessCorrelationId());
		assertEquals("replyQueue", reply.getServiceDestination());
		assertEquals("c", reply.getHeader("custom"));
		assertNull(reply.getBusinessId());
		assertNull(reply.getContext());
	}

	@Test
	public void bamMessageNeedsItsHeadersBeforeBaseChecks() throws Exception {
		// BAM validation first reports its own four missing headers in one bracketed list. Once
		// they are set, validation fails on the base EsbMessage headers instead.
		BamMessage bam = EsbMessageFactory.createBamMessage();
		try {
			((BamMessageImpl) bam).validate();
			fail("BAM headers are missing");
		} catch (ESBValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("BamMessage validation error : [eventType is mandatory, processDefinitionId is mandatory, processInstanceId is mandatory, taskDefinitionId is mandatory]"));
		}
		bam.setEventType("start");
		bam.setProcessDefinitionId("pd");
		bam.setProcessInstanceId("pi");
		bam.setTaskDefinitionId("td");
		try {
			((BamMessageImpl) bam).validate();
			fail("base headers are missing");
		} catch (ESBValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("EsbMessage validation error"));
		}
	}

	@Test
	public void datesAndErrorTypeAreParsed() throws Exception {
		EsbMessage m = EsbMessageFactory.createMessage();
		// creationDate is set by the factory and checked to within 60000 ms of now. sendDate has
		// no value yet, so reading it throws IllegalArgumentException.
		assertTrue(Math.abs(m.getMessageCreationDate().getTime() - new Date().getTime()) < 60000);
		try {
			m.getMessageSendDate();
			fail("sendDate is unset");
		} catch (IllegalArgumentException e) {
			// attendu
		}
		assertNull(m.getErrorType());
		// errorType is parsed by exact constant name: "BUSINESS" gives ErrorType.BUSINESS, while
		// "business" throws IllegalArgumentException.
		m.addHeader(EsbMessage.ERROR_TYPE, "BUSINESS");
		assertEquals(ErrorType.BUSINESS, m.getErrorType());
		m.addHeader(EsbMessage.ERROR_TYPE, "business");
		try {
			m.getErrorType();
			fail("unknown error type");
		} catch (IllegalArgumentException e) {
			// attendu
		}
	}

	@Test
	public void bodyAsStringRewritesOnlyTheDeclaredEncoding() throws Exception {
		EsbMessage m = EsbMessageFactory.createMessage();
		// The encoding attribute inside the body must stay unchanged;
		// getBodyAsString("ISO-8859-1") rewrites only the encoding of the XML declaration at the
		// start.
		m.setBody("<doc encoding=\"base64\"/>");
		String text = m.getBodyAsString("ISO-8859-1");
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		assertTrue(text, text.endsWith("<doc encoding=\"base64\"/>"));
	}
}
