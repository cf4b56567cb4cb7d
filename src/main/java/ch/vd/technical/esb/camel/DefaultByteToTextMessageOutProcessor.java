/*
 * Reads the named attachment of the incoming message, decodes its bytes as text and makes that
 * string the outgoing body. No store is given to the adapter, so the attachment reference is
 * always opened as a URL. It adds receiveDate and, when copyHeaders is true, the incoming custom
 * headers.
 */
package ch.vd.technical.esb.camel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultByteToTextMessageOutProcessor implements Processor {

    private static Logger log = LoggerFactory.getLogger(DefaultByteToTextMessageOutProcessor.class);

    /**
     * Charset name used to turn the attachment bytes into text; defaults to UTF-8.
     */
    private String encoding = "UTF-8";
    private String attachmentName = "data";
    private boolean copyHeaders = true;

    @Override
    public void process(Exchange exchange) throws Exception {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");

        // Preparation du message entrant
        Message msgIn = exchange.getIn();
        CamelEsbMessageAdapter in = new CamelEsbMessageAdapter(msgIn);

        // Creation du msg sortant
        Message out = exchange.getOut();
        // Fails early when the attachment header is absent, setting ErrorMsg on the out message
        // before throwing.
        if (in.getAttachmentRef(attachmentName) == null) {
            String errorMsg = "Le message ne contient pas d'attachement avec le nom " + attachmentName;
            out.setHeader("ErrorMsg", errorMsg);
            throw new Exception(errorMsg);
        }

        byte[] myBytes = in.getAttachment(attachmentName);
        // Decodes with the configured charset name; an unknown name throws
        // UnsupportedEncodingException.
        String myStr = new String(myBytes, encoding);

        out.setBody(myStr);

        // add static audit attributes
        out.setHeader("receiveDate", sdf.format(new Date()));
        // add headers (if this property is set)
        if (copyHeaders) {
            // Copies only custom headers; standard fields and attachment references stay behind.
            for (String name : in.getHeadersNames()) {
                out.setHeader(name, in.getHeader(name));
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Add static audit attributs");
            log.debug("receiveDate = " + sdf.format(new Date()));
        }
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setCopyHeaders(boolean copyHeaders) {
        this.copyHeaders = copyHeaders;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

}
