/*
 * Reverses the byte in-processor: it resolves the named attachment of the incoming message and
 * puts its content stream in the outgoing body. It then adds a receiveDate and, when copyHeaders
 * is true, the incoming custom headers.
 */
package ch.vd.technical.esb.camel;

import ch.vd.technical.esb.store.EsbStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultByteMessageOutProcessor implements Processor {

    private static Logger log = LoggerFactory.getLogger(DefaultByteMessageOutProcessor.class);

    private String attachmentName = "data";
    private boolean copyHeaders = true;

    /**
     * When null, the attachment reference is opened as a URL; a missing attachment leaves the body
     * null, and an open stream is left for the consumer to read.
     */
    private EsbStore store = null;

    @Override
    public void process(Exchange exchange) throws Exception {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");

        // Preparation du message entrant
        CamelEsbMessageAdapter in = new CamelEsbMessageAdapter(exchange.getIn(), store);
        // Creation du msg sortant
        Message out = exchange.getOut();

        // add body
        out.setBody(in.getAttachmentStream(attachmentName));

        // add static audit attributes
        out.setHeader("receiveDate", sdf.format(new Date()));

        // add headers (if this property is set)
        if (copyHeaders) {
            // Copies only custom headers, so the request's messageId, dates and other standard
            // fields are not carried over.
            for (String name : in.getHeadersNames()) {
                out.setHeader(name, in.getHeader(name));
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Add static audit attributs");
            // Logs a fresh timestamp, which can differ slightly from the header value set above.
            log.debug("receiveDate = " + sdf.format(new Date()));
        }

    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setCopyHeaders(boolean copyHeaders) {
        this.copyHeaders = copyHeaders;
    }

    public void setStore(EsbStore store) {
        this.store = store;
    }

}
