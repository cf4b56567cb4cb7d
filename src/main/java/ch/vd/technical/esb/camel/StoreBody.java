/*
 * Saves the in body as text on push and restores it on pop, per thread; pop then clears the saved
 * value.
 */
package ch.vd.technical.esb.camel;

import org.apache.camel.Exchange;

public class StoreBody {

	ThreadLocal<String> body = new ThreadLocal<String>();

	public void push(Exchange exchange) {
		body.set(exchange.getIn().getBody(String.class));

	}

	public void pop(Exchange exchange) {
		exchange.getIn().setBody(body.get());
		body.remove();
	}
}
