/*
 * Copies the exception Camel stored in the EXCEPTION_CAUGHT exchange property into
 * exceptionMessage and exceptionTrace headers, so later steps can read the failure as plain
 * headers; without a caught exception the exchange is left unchanged.
 */
package ch.vd.technical.esb.camel;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;

/**
 * Processor transformant les exceptions camel en entête de messages
 * 
 * 
 */
public class ExceptionCatcherProcessor implements Processor {

	/**
	 * {@inheritDoc}
	 */
	public void process(Exchange exchange) throws Exception {

		Message in = exchange.getIn();
		Exception e = exchange.getProperty(
				Exchange.EXCEPTION_CAUGHT, Exception.class);

		if (null != e) {

			in.setHeader("exceptionMessage", e.getMessage());

			StringWriter trace = new StringWriter();
			PrintWriter pw = new PrintWriter(trace);

			e.printStackTrace(pw);

			in.setHeader("exceptionTrace", trace.toString());

			// Checking hasOut first keeps getOut from creating an empty out message just to carry
			// these headers.
			if (exchange.hasOut()) {
				Message out = exchange.getOut();
				out.setHeader("exceptionMessage", e.getMessage());
				out.setHeader("exceptionTrace", trace.toString());
			}
		}

	}
}
