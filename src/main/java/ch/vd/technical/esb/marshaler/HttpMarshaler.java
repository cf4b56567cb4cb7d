/*
 * Converts an EsbMessage to and from an HTTP exchange. toHttp stamps send date and version
 * headers, validates the message, copies each header into a request property, sends each
 * attachment as a prefixed property holding a store reference, and writes the body as UTF-8 within
 * the size limits. fromHttp reverses this on the response: prefixed headers become URL-backed
 * attachments, other headers are copied unless listed in Constants, the body is decoded with the
 * declared charset, and a receive date is stamped. All request properties are set before the body
 * is written, since getOutputStream connects and later properties are then refused.
 */
package ch.vd.technical.esb.marshaler;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbDataHandler;
import ch.vd.technical.esb.util.EsbProviderVersion;
import ch.vd.technical.esb.util.EsbUrlDataHandler;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.activation.MimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

/**
 * Convert EsbMessage data in http format and inverse
 * 
 */
public class HttpMarshaler {
	
	private static final Logger       log            		= LoggerFactory.getLogger(HttpMarshaler.class);
	private static final EsbMessageFactory esbMessagefactory = new EsbMessageFactory();
	
	private HttpMarshaler() {
	}

	public final static void toHttp(EsbMessage message, HttpURLConnection connection, EsbStore esbStore) throws Exception {

		EsbMessageImpl impl = (EsbMessageImpl) message;
        // The three stamps are added before validate() and before the header loop, so they go out
        // with the other headers.
        impl.addHeaderInternal(EsbMessage.MESSAGE_SEND_DATE, new SimpleDateFormat(EsbMessage.DATE_FORMAT).format(new Date()));
        impl.addHeaderInternal(EsbMessageImpl.ESB_CLIENT_VERSION, EsbClientVersion.getVersion());
        impl.addHeaderInternal(EsbMessageImpl.ESB_PROVIDER_VERSION, EsbProviderVersion.getVersion());
        impl.validate();
		for (String name : message.getHeadersNames()) {
			connection.setRequestProperty(name, message.getHeader(name));
        }

		for (String name : message.getAttachmentsNames()) {

			EsbDataHandler edh = message.getAttachment(name);
			String ref = edh.getRef();

			// An attachment that already has a reference reuses it; otherwise its content is
			// uploaded to the store and the returned reference is sent instead of the data.
			if (ref == null) {
				ref = esbStore.store(message.getDomain(),
						message.getContext(), message.getApplication(),
						message.getAttachmentAsStream(name));
			}
			connection.setRequestProperty(EsbMessage.ATTACHMENT_PREFIX + name, ref);
		}

		// The size checks below count UTF-8 bytes, not characters: a body of 1000 'é' characters
		// measures 2000.
		byte[] text = message.getBodyAsByteArray("utf-8");

        long textLength = text.length;

        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty(Constants.BODY_SIZE_PROPERTY, Long
				.toString(textLength));

		// Checked largest first, so 400000 bytes takes the warning branch and 10000001 throws; the
		// error text reports 10000000/1024 = 9765 kbytes by integer division.
		if (textLength > Constants.MAX_LIMIT_SIZE) {
			log.error("Attention ! la taille du body d\u00e9passe la limite autoris\u00e9 de "
					+ (Constants.MAX_LIMIT_SIZE / 1024)
					+ " kbytes");
			throw new Exception("Message too large");
		} else if (textLength > Constants.WARN_LIMIT_SIZE) {
			log.warn("Attention ! le message d\u00e9passe la limite de "
					+ (Constants.WARN_LIMIT_SIZE / 1024)
					+ "kbytes. Veuillez envisager la possibilit\u00e9 de passer le message en attachement");
			FileCopyUtils.copy(text, connection.getOutputStream());
		} else {
			FileCopyUtils.copy(text, connection.getOutputStream());
		}
    }

	public final static EsbMessage fromHttp(HttpURLConnection connection) throws Exception {

		EsbMessageImpl message = (EsbMessageImpl) esbMessagefactory.createMessage();

		// HttpURLConnection maps the status line to a null key, which the check below skips.
		Set<String> names = connection.getHeaderFields().keySet();

		for (String name : names) {

			if (name != null) {

				// The attachment name is what follows the prefix; continue keeps the reference out
				// of the ordinary headers.
				if (name.startsWith(EsbMessage.ATTACHMENT_PREFIX)) {
					String refName = name.substring(EsbMessage.ATTACHMENT_PREFIX.length());
					String ref = connection.getHeaderField(name);
					EsbDataHandler edh = new EsbUrlDataHandler(ref);
					message.addAttachment(refName, edh);
					continue;
				}

				if (isNotBlackListed(name)) {
					message.addHeaderInternal(name, connection.getHeaderField(name));
				}
			}
        }

        // For "text/xml; charset=ISO-8859-1" the body is decoded as ISO-8859-1; with no content
        // type or no charset parameter, UTF-8 is used.
        String charset = connection.getContentType() == null ? null : new MimeType(connection.getContentType()).getParameter("charset");
        String encoding = charset == null ? "UTF-8" : charset;

        String text = new String(FileCopyUtils.copyToByteArray(connection.getInputStream()), encoding);

		// An empty response body leaves the message body unset.
		if (text != null && text.length() != 0) {
			message.setBody(text);
		}

        message.addHeaderInternal(EsbMessage.MESSAGE_RECEIVE_DATE, new SimpleDateFormat(EsbMessage.DATE_FORMAT).format(new Date()));

		return message;
	}

	/**
     * Checks if a given property is blacklisted. Properties contained in the list should be excluded from the message.
     *
     * @param name
     *            : name of the property to check
     * @return
     */
    private static boolean isNotBlackListed(String name) {
        return !Constants.blackListProperties.contains(name);
    }
}
