/*
 * Exposes an InputStream as a read-only activation DataSource with a fixed binary content type and
 * the class name as its name.
 */
package ch.vd.technical.esb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * DataSource en lecture sur un flux binaire
 *
 */
public class StreamDataSource implements DataSource {

	private final InputStream in;

	public StreamDataSource(InputStream in) {
		this.in = in;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Every call returns the same stream instance, so a second reader goes on from where the
		// first one stopped, not from the start.
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("StreamDataSource is read only");
	}

	@Override
	public String getContentType() {
		return "application/octet-stream";
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
