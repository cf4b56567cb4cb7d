/*
 * Client for an ESB reached over HTTP with basic authentication. sendSync posts a message to
 * /esb/sync/ and returns the reply. sendAsync posts to /esb/async/ and returns the uid from the
 * response, which receiveAsync then sends to /esb/async-response/ to fetch the reply. invoke
 * chains the asynchronous pair and polls until a reply arrives or the timeout passes. Host,
 * username and password must be set before any call; domain and application, when set, overwrite
 * those of each outgoing message.
 */
package ch.vd.technical.esb.http;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.HttpMarshaler;
import ch.vd.technical.esb.store.EsbStore;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.Assert;

public class EsbHttpTemplate {

	private String host;
	private int port;
	private String username;
	private String password;
	/**
	 * In milliseconds; used for both the connect and the read timeout, and also as the total
	 * polling window in invoke.
	 */
	private int timeout = 60000;
	
	private EsbStore esbStore;
	
	private String application;
	private String domain;

	public EsbHttpTemplate() {
	}

	public EsbHttpTemplate(String host, int port, String username, String password, int timeout, EsbStore esbStore) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.timeout = timeout;
		this.esbStore = esbStore;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * The asserts run outside the try, so a missing setting surfaces as IllegalArgumentException
	 * rather than EsbMessageException.
	 */
	public EsbMessage sendSync(EsbMessage message) throws EsbMessageException {

		// Check parameters
		Assert.notNull(host, "host must be set");
		Assert.notNull(username, "Username must be set");
		Assert.notNull(password, "password must be set");

		setDomainApplication(message);

		HttpURLConnection c = null;
		EsbMessage response;

		try {
			URL url = new URL(getSyncEndpoint());
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			// The header value is "Basic " followed by the base64 of "username:password", encoded
			// with the platform default charset.
			c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));

			HttpMarshaler.toHttp(message, c, esbStore);
			// Calling getResponseCode sends the request that toHttp wrote and waits for the status
			// line.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 status becomes an EsbMessageException whose message, error type and
				// error code are read from the response headers.
				throw new EsbMessageException(c.getHeaderField(EsbMessage.EXCEPTION_MESSAGE), null, ErrorType.valueOf(c.getHeaderField(EsbMessage.ERROR_TYPE)), c.getHeaderField(EsbMessage.ERROR_CODE));
			} else {
				response =  HttpMarshaler.fromHttp(c);
			}
		} catch (Exception e) {
			// An EsbMessageException passes through unchanged; anything else, such as an I/O error
			// or a timeout, becomes an UNKNOWN error with code "999".
			if(e instanceof EsbMessageException) {
				throw (EsbMessageException)e;
			} else {
				throw new EsbMessageException(e.getMessage(), null, ErrorType.UNKNOWN, "999");
			}
		} finally {
			// Disconnecting in finally releases the connection on success and on failure alike.
			if(c != null) {
				c.disconnect();
			}
		}
		
		return response;		
	}

	public String sendAsync(EsbMessage message) throws Exception {

		// Check parameters
		Assert.notNull(host, "host must be set");
		Assert.notNull(username, "Username must be set");
		Assert.notNull(password, "password must be set");

		setDomainApplication(message);

		String uid = null;
		HttpURLConnection c = null;
		try {
			URL url = new URL(getAsyncEndpoint());
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));

			HttpMarshaler.toHttp(message, c, esbStore);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Http error code : " + c.getResponseCode() + " error message : " + c.getResponseMessage());
			} else {
				// The uid identifies the pending reply; it is also added to the message below so
				// the caller can find it later.
				uid = c.getHeaderField("uid");
			}
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		message.addHeader("uid", uid);
		return uid;
	}

	public EsbMessage receiveAsync(String uid)
			throws Exception {
		// Check parameters
		Assert.notNull(host, "host must be set");
		Assert.notNull(username, "Username must be set");
		Assert.notNull(password, "password must be set");

		HttpURLConnection c = null;
		EsbMessage response;
		
		try {
			URL url = new URL(getAsyncResponseEndpoint());
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));
			// The uid travels as a request header; nothing is written to the request body here.
			c.setRequestProperty("uid", uid);

			int responseCode = c.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				response =  HttpMarshaler.fromHttp(c);
			} else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				response = null;
			}
			else {
				throw new Exception("Http error code : " + c.getResponseCode() + " error message : " + c.getResponseMessage());
			}
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		return response;
	}

	// Invoke services, return message response
	public EsbMessage invoke(EsbMessage message) throws Exception {
		String uid = sendAsync(message);
		// With the default timeout of 60000 ms, the loop polls about every 100 ms for roughly a
		// minute, plus the time each request takes; if no reply comes, null is returned.
		long t = System.currentTimeMillis() + timeout;
		EsbMessage response = null;
		while (response == null && System.currentTimeMillis() < t) {
			response = receiveAsync(uid);
			Thread.sleep(100);
		}
		return response;
	}

	private String getSyncEndpoint() {
		StringBuffer ep = new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/sync/");
		return ep.toString();
	}

	private String getAsyncEndpoint() {
		StringBuffer ep = new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/async/");
		return ep.toString();
	}

	private String getAsyncResponseEndpoint() {
		StringBuffer ep = new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/async-response/");
		return ep.toString();
	}
	
	/**
	 * Set domain and application if configured
	 * @param m EsbMessage
	 */
	private void setDomainApplication(EsbMessage m) {
		// The message is cast to EsbMessageImpl, so when domain or application is configured, any
		// other EsbMessage implementation fails with ClassCastException.
		if(this.domain != null) {
			((EsbMessageImpl)m).setDomain(this.domain);
		}
		if(this.application != null) {
			((EsbMessageImpl)m).setApplication(this.application);
		}
	}
}
