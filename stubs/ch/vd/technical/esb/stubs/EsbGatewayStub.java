/*
 * Stand-in for the ESB HTTP gateway, the server behind EsbHttpTemplate (it can't be had here).
 * It reads a request as HttpMarshaler writes it (one HTTP header per message header,
 * attachment_<name> headers holding store references, the XML body as the entity) and answers, in
 * the same format, with the reply the ESB would route back: EsbMessageFactory.createMessage(request)
 * carrying the request's body and attachment references.
 * - POST /esb/sync/ answers 200 with the reply.
 * - POST /esb/async/ answers 200 with a new uid header and keeps the reply under it;
 *   /esb/async-response/ with that uid header answers 200 with it, once; an unknown uid gives 404.
 * - A request without the configured Basic credentials gets 401 with the headers errorType
 *   TECHNICAL, errorCode and exceptionMessage.
 */
package ch.vd.technical.esb.stubs;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.util.EsbUrlDataHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EsbGatewayStub extends LoopbackHttpStub {

	public static final String UNAUTHORIZED_ERROR_CODE = "ESB-401";

	private static final List<String> HTTP_HEADERS = Arrays.asList("Host", "User-Agent", "Accept", "Connection", "Content-Type",
			"Content-Length", "Authorization", "Transfer-Encoding");

	private final String authorization;
	private final Map<String, EsbMessage> asyncReplies = new ConcurrentHashMap<String, EsbMessage>();

	public EsbGatewayStub(String username, String password) {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!authorization.equals(request.getHeader("Authorization"))) {
			response.setHeader(EsbMessage.ERROR_TYPE, ErrorType.TECHNICAL.name());
			response.setHeader(EsbMessage.ERROR_CODE, UNAUTHORIZED_ERROR_CODE);
			response.setHeader(EsbMessage.EXCEPTION_MESSAGE, "Bad credentials");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		try {
			String path = request.getRequestURI();
			if (path.startsWith("/esb/sync")) {
				write(reply(request), response);
			} else if (path.startsWith("/esb/async-response")) {
				EsbMessage reply = asyncReplies.remove(String.valueOf(request.getHeader("uid")));
				if (reply == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					write(reply, response);
				}
			} else if (path.startsWith("/esb/async")) {
				String uid = UUID.randomUUID().toString();
				asyncReplies.put(uid, reply(request));
				response.setHeader("uid", uid);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static EsbMessage reply(HttpServletRequest http) throws Exception {
		EsbMessageImpl request = (EsbMessageImpl) EsbMessageFactory.createMessage();
		for (String name : Collections.list(http.getHeaderNames())) {
			if (name.startsWith(EsbMessage.ATTACHMENT_PREFIX)) {
				request.addAttachment(name.substring(EsbMessage.ATTACHMENT_PREFIX.length()), new EsbUrlDataHandler(http.getHeader(name)));
			} else if (!HTTP_HEADERS.contains(name)) {
				request.addHeaderInternal(name, http.getHeader(name));
			}
		}
		request.setBody(http.getInputStream());

		EsbMessage reply = EsbMessageFactory.createMessage(request);
		reply.setBody(request.getBodyAsSource());
		for (String name : request.getAttachmentsNames()) {
			reply.addAttachment(name, request.getAttachment(name));
		}
		return reply;
	}

	private static void write(EsbMessage reply, HttpServletResponse response) throws Exception {
		for (String name : reply.getHeadersNames()) {
			response.setHeader(name, reply.getHeader(name));
		}
		for (String name : reply.getAttachmentsNames()) {
			response.setHeader(EsbMessage.ATTACHMENT_PREFIX + name, reply.getAttachmentRef(name));
		}
		response.setContentType("text/xml; charset=utf-8");
		response.getOutputStream().write(reply.getBodyAsByteArray("UTF-8"));
	}
}
