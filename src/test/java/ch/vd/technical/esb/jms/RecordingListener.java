/*
 * Every delivered message is recorded before any failure is thrown, so tests can count deliveries
 * even of failing messages: two receptions of one id show a redelivery. failure is volatile
 * because container threads read it.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps what it receives; answers each request through its template when it is a responder, fails
 * every message when a failure is set.
 */
public class RecordingListener extends EsbMessageEndpointListener {

	final BlockingQueue<EsbMessage> received = new LinkedBlockingQueue<EsbMessage>();
	volatile String failure;
	boolean responder;

	@Override
	public void onEsbMessage(EsbMessage request) throws EsbMessageException {
		received.add(request);
		// The failure check comes first, so a failing responder never replies.
		if (failure != null) {
			throw new EsbMessageException(failure, null, ErrorType.BUSINESS, "B-1");
		}
		if (responder) {
			try {
				// The reply is built from the request and then given its own business user and id,
				// while it keeps the request's context and body.
				EsbMessage reply = EsbMessageFactory.createMessage(request);
				reply.setBusinessUser("responder");
				reply.setBusinessId("reply-" + request.getBusinessId());
				reply.setContext(request.getContext());
				reply.setBody(request.getBodyAsSource());
				getEsbTemplate().send(reply);
			} catch (Exception e) {
				throw new EsbMessageException(e.getMessage(), e, ErrorType.TECHNICAL, null);
			}
		}
	}
}
