/*
 * Base of the stand-ins in stubs/ for the servers the library talks to and that can't be had here:
 * a Jetty server on the loopback address, on the port it is started with (0: a free one).
 */
package ch.vd.technical.esb.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class LoopbackHttpStub extends AbstractHandler implements AutoCloseable {

	private Server server;

	public void start(int port) throws Exception {
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server.setHandler(this);
		server.start();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		handle(request, response);
	}

	protected abstract void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
