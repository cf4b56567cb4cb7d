package ch.vd.technical.esb.marshaler;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbDataHandler;
import ch.vd.technical.esb.util.EsbStoreDataHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert EsbMessage data in jms format and inverse
 *
 */
public class JmsMarshaler {

    private static final Logger       log               = LoggerFactory.getLogger(JmsMarshaler.class);
    private static final EsbMessageFactory esbMessageFactory = new EsbMessageFactory();

    private JmsMarshaler() {
    }

    /**
     * Permet de convertir un EsbMessage en TextMessage
     *
     * @param message
     * @param session
     * @param esbStore
     * @return
     * @throws Exception
     */
    public final static TextMessage toJms(EsbMessage message, Session session, EsbStore esbStore) throws Exception {

        TextMessage textMessage = session.createTextMessage();

        // Message header
        for (String name : message.getHeadersNames()) {
                textMessage.setStringProperty(name, message.getHeader(name));
        }

        // message attachment
        for (String name : message.getAttachmentsNames()) {

            EsbDataHandler edh = message.getAttachment(name);
            String ref = edh.getRef();

            if (ref == null) {
                ref = esbStore.store(message.getDomain(), message.getContext(), message.getApplication(), message.getAttachmentAsStream(name));
            }
            textMessage.setStringProperty(EsbMessage.ATTACHMENT_PREFIX + name, ref);
        }

        // Message body
        String text = message.getBodyAsString();
        long textLength = text.length();

        textMessage.setStringProperty(Constants.BODY_SIZE_PROPERTY, Long.toString(textLength));

        // Si la taille du message dépasse la limite maximum autorisé - on renvoie une
        // exception.
        if (textLength > Constants.MAX_LIMIT_SIZE) {
            log.error("Attention ! la taille du body dépasse la limite autorisé de " + (Constants.MAX_LIMIT_SIZE / 1024) + " kbytes");
            throw new Exception("Message too large");
        }
        // on envoi simple un warning
        else if (textLength > Constants.WARN_LIMIT_SIZE) {
            log.warn("Attention ! le message dépasse la limite de " + (Constants.WARN_LIMIT_SIZE / 1024)
                    + "kbytes. Veuillez envisager la possibilité de passer le message en attachement");
            textMessage.setText(text);
        } else {
            textMessage.setText(text);
        }

        return textMessage;
    }

    /**
     * Permet de convertir un TextMessage en EsbMessage
     *
     * @param textMessage
     * @param esbStore
     * @return
     * @throws Exception
     */
    public final static EsbMessage fromJms(TextMessage textMessage, EsbStore esbStore) throws Exception {

        EsbMessageImpl message = (EsbMessageImpl) esbMessageFactory.createMessage();

        // Handle header
        Enumeration<String> names = textMessage.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();

            if (name.startsWith(EsbMessage.ATTACHMENT_PREFIX)) {
                String refName = name.substring(EsbMessage.ATTACHMENT_PREFIX.length());
                String ref = textMessage.getStringProperty(name);
                EsbDataHandler edh = new EsbStoreDataHandler(ref, esbStore);
                message.addAttachment(refName, edh);
                continue;
            }

            if (isNotBlackListed(name)) {
                message.addHeaderInternal(name, textMessage.getStringProperty(name));
            }
        }

        // Handle body
        String text = textMessage.getText();
        if (text != null && text.length() != 0) {
            message.setBody(text);
        }

        message.addHeaderInternal(EsbMessage.MESSAGE_RECEIVE_DATE, getCurrentDateAsString());

        return message;
    }

    /**
     * Checks if a given property is blacklisted. Properties contained in the list
     * should be excluded from the message.
     *
     * @param name
     *            : name of the property to check
     * @return
     */
    private static boolean isNotBlackListed(String name) {
        return !Constants.blackListProperties.contains(name);
    }

    private static String getCurrentDateAsString() {
        return new SimpleDateFormat(EsbMessage.DATE_FORMAT).format(new Date());
    }
}
