/*
 * Builds the reply of a Camel exchange from its in message. The in body is read as text through a
 * CamelEsbMessageAdapter that uses the configured EsbStore, and that text becomes the out body. A
 * receiveDate header records the current time. Unless copyHeaders is turned off, every in header
 * is then copied to the out message.
 */
package ch.vd.technical.esb.camel;

import ch.vd.technical.esb.store.EsbStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTextMessageOutProcessor implements Processor {

	private final static Logger log = LoggerFactory
			.getLogger(DefaultTextMessageOutProcessor.class);

	/**
	 * True if should copy headers from in message to out message
	 */
	private boolean copyHeaders = true;
	/**
	 * Handed to the adapter on each call, so it is set through setStore before the processor runs.
	 */
	private EsbStore store;

	@SuppressWarnings("static-access")
	public void process(Exchange exchange) throws Exception {

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.S");

		// Create the EsbAuditMessage adapter
		CamelEsbMessageAdapter in = new CamelEsbMessageAdapter(exchange
				.getIn(), store);

		Message out = exchange.getOut();

		// Back to Text
		out.setBody(in.getBodyAsString());
		// This is set before the header copy, so when copying is on, an in header also named
		// receiveDate replaces this value.
		out.setHeader("receiveDate", sdf.format(new Date()));
		// and copy headers
		if(copyHeaders) {
			for (String name : in.getHeadersNames()) {
				out.setHeader(name, in.getHeader(name));
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Add static audit attributs");
			log.debug("receiveDate = " + sdf.format(new Date()));
		}

	}

	public EsbStore getStore() {
		return store;
	}

	public void setCopyHeaders(boolean copyHeaders) {
		this.copyHeaders = copyHeaders;
	}

	public void setStore(EsbStore store) {
		this.store = store;
	}
}
