/*
 * Checks how ServiceUnavailableErrorHandler decides whether a failure is an outage. The handler is
 * subclassed so that its three-argument onError only records the flag. classify calls the
 * two-argument onError with the cause wrapped one level deeper in a RuntimeException, so the
 * handler has to look beyond the direct cause.
 */
package ch.vd.technical.esb.jms;

import static org.junit.Assert.assertEquals;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageFactory;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Collections;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.junit.Test;

public class ServiceUnavailableErrorHandlerTest {

	/**
	 * Boxed, so classify fails with a NullPointerException if the three-argument onError was never
	 * called.
	 */
	private Boolean serviceUnavailable;

	private final ServiceUnavailableErrorHandler handler = new ServiceUnavailableErrorHandler() {
		@Override
		public void onError(EsbMessage esbMessage, EsbMessageException e, boolean unavailable) {
			serviceUnavailable = unavailable;
		}
	};

	private boolean classify(Throwable cause) throws Exception {
		handler.onError(EsbMessageFactory.createMessage(), new EsbMessageException("failed", new RuntimeException(cause), ErrorType.UNKNOWN, null));
		return serviceUnavailable;
	}

	@Test
	public void outagesAreToldFromOtherErrors() throws Exception {
		// Plain SQLExceptions with these states, or with none, count as an outage. A
		// JDBCConnectionException counts even with state 23505, a GenericJDBCException counts with
		// 08003 but not 23505, and a ConnectException counts too.
		for (String state : new String[] { "08001", "57000", "58000", "99999", null }) {
			assertEquals(state, true, classify(new SQLException("db", state)));
		}
		assertEquals(true, classify(new JDBCConnectionException("down", new SQLException("x", "23505"))));
		assertEquals(true, classify(new GenericJDBCException("generic", new SQLException("x", "08003"))));
		assertEquals(true, classify(new ConnectException("refused")));

		assertEquals(false, classify(new GenericJDBCException("generic", new SQLException("x", "23505"))));
		assertEquals(false, classify(new IllegalStateException("bug")));
		// Exception types given to setOthersServicesUnavailableExceptions are then also taken as
		// an outage.
		handler.setOthersServicesUnavailableExceptions(Collections.<Class<? extends Throwable>> singletonList(IllegalStateException.class));
		assertEquals(true, classify(new IllegalStateException("other service down")));
	}
}
