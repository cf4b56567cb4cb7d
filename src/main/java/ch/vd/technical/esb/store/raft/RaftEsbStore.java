/*
 * Client for a remote HTTP store. store POSTs the stream to endpoint/domain/context/application
 * and returns the Location header of a 201 response as the reference; get opens a stream on such a
 * reference after checking its protocol and, when an endpoint is set, its host. Settings come
 * through setters, and store needs the endpoint set first.
 */
package ch.vd.technical.esb.store.raft;

import ch.vd.technical.esb.store.EsbStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

public class RaftEsbStore implements EsbStore {

	private static final Logger log = LoggerFactory.getLogger(RaftEsbStore.class);

	/**
	 * 65536 bytes per chunk.
	 */
	public final static int CHUNKLEN_DEFAULT = 64 * 1024;
	private String endpoint;
	/**
	 * Milliseconds, applied as the read timeout of store requests.
	 */
	private int timeOut = 30000;
	private boolean chunkMode = true;
	private int chunkLength = CHUNKLEN_DEFAULT;

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.vd.technical.esb.store.EsbStore#get(java.lang.String)
	 */
	@Override
	public InputStream get(String reference) throws Exception {
		URL url = new URL(reference);
		String protocol = url.getProtocol();
		// Only http and https references are opened; a file: reference, for example, throws.
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new Exception("Unsupported reference protocol : " + protocol);
		}
		// Only the host is compared, case-insensitively; port and path are not.
		if (endpoint != null) {
			URL base = new URL(endpoint);
			if (!base.getHost().equalsIgnoreCase(url.getHost())) {
				throw new Exception("Reference does not belong to the Raft endpoint : " + reference);
			}
		}
		return url.openStream();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.vd.technical.esb.store.EsbStore#store(java.lang.String,
	 * java.lang.String, java.lang.String, java.io.InputStream)
	 */
	@Override
	public String store(String domain, String context, String application, InputStream in)
			throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Raft store client. Endpoint = " + endpoint);
			log.debug("Store message for domain = " + domain + " context = "
					+ context + " application = " + application);
		}

		if (!endpoint.endsWith("/")) {
			endpoint += "/";
		}
		URL url = new URL(endpoint + domain + "/" + context + "/" + application);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setReadTimeout(timeOut);
		// Chunked streaming lets the body be sent without knowing its length first; it must be set
		// before getOutputStream opens the connection.
		if (chunkMode) {
			connection.setChunkedStreamingMode(chunkLength);
		}
		OutputStream out = connection.getOutputStream();
		FileCopyUtils.copy(in, out);

		// getResponseCode reads the reply once the body is written; only 201 counts as success,
		// and the reference is null if no Location header came back.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if (log.isDebugEnabled()) {
				log.debug("Message store ok, retrieve url is " + location);
			}
			return location;
		} else {
			// Any other status is logged and rethrown with its code and message.
			log.error("Raft service return an error code : "
					+ connection.getResponseCode() + " message : "
					+ connection.getResponseMessage());
			connection.disconnect();
			throw new Exception("RaftService error code : "
					+ connection.getResponseCode() + " message : "
					+ connection.getResponseMessage());
		}

	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setChunkMode(boolean chunkMode) {
		this.chunkMode = chunkMode;
	}

	public int getChunkLength() {
		return chunkLength;
	}

	public void setChunkLength(int chunkLength) {
		this.chunkLength = chunkLength;
	}

}
