/*
 * Stand-in for the Raft attachment store, the server behind RaftEsbStore (it can't be had here).
 * POST <endpoint>/<domain>/<context>/<application> keeps the bytes in memory and answers 201 Created
 * with their absolute URL, on the same host, in Location; GET on that URL gives the bytes back.
 * An unknown reference, or a path outside the endpoint, gives 404.
 */
package ch.vd.technical.esb.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;

public class RaftStoreStub extends LoopbackHttpStub {

	private static final String ENDPOINT_PATH = "/raft/";

	private final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();

	public String getEndpoint() {
		return getBaseUrl() + ENDPOINT_PATH;
	}

	@Override
	protected void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		if ("POST".equals(request.getMethod()) && path.startsWith(ENDPOINT_PATH)) {
			String reference = path + "/" + UUID.randomUUID();
			entries.put(reference, StreamUtils.copyToByteArray(request.getInputStream()));
			response.setStatus(HttpServletResponse.SC_CREATED);
			response.setHeader("Location", getBaseUrl() + reference);
			return;
		}
		byte[] data = entries.get(path);
		if (data == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			response.setContentType("application/octet-stream");
			response.getOutputStream().write(data);
		}
	}
}
