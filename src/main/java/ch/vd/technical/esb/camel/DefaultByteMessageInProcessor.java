/*
 * Turns an incoming byte body into an outgoing ESB message whose payload lives in an EsbStore as
 * an attachment. process sets the configured domain, context, application and routing headers plus
 * fresh creationDate and sendDate. It then copies the non-blacklisted incoming headers over them,
 * and only then stores the body. The store and the three audit values must be configured or arrive
 * as headers, because addAttachment asserts them.
 */
package ch.vd.technical.esb.camel;

import ch.vd.technical.esb.marshaler.Constants;
import ch.vd.technical.esb.store.EsbStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultByteMessageInProcessor implements Processor {

    private static Logger log = LoggerFactory.getLogger(DefaultByteMessageInProcessor.class);

    /**
     * Attachment name the body is stored under; defaults to data, matching the default of the out
     * processors.
     */
    private String attachmentName = "data";
    private String domain;
    private String context;
    private String application;
    private String serviceDestination;
    private String serviceReplyTo;
    /**
     * Passed to the out adapter; without it addAttachment fails its assertion.
     */
    private EsbStore store;

    @Override
    public void process(Exchange exchange) throws Exception {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
        final String now = sdf.format(new Date());
        
        Message in = exchange.getIn();

        // wrap the out message
        CamelEsbMessageAdapter out = new CamelEsbMessageAdapter(exchange.getOut(), store);

        // add static audit attributes
        out.setApplication(application);
        out.setContext(context);
        out.setDomain(domain);
        out.setServiceDestination(serviceDestination);
        out.setServiceReplyTo(serviceReplyTo);
        
        // Both dates share one timestamp; incoming headers copied below can overwrite them.
        out.addHeader("creationDate", now);
        out.addHeader("sendDate", now);

        // copy the in headers, skipping blacklisted properties
        for (String name : in.getHeaders().keySet()) {
            // Runs after the configured values, so an incoming header such as domain replaces the
            // configured one and is what the store receives. An incoming attachment_ header that
            // is not blacklisted makes addHeader throw.
            if (!Constants.blackListProperties.contains(name)) {
                out.addHeader(name, in.getHeader(name, String.class));
            }
        }
        
        // add the body as attachement
        // with domain, context, application
        final byte[] body = in.getBody(byte[].class);
        // Must come after the headers are set, since addAttachment reads domain, context and
        // application from the out message.
        out.addAttachment(attachmentName, body);
        
        if (log.isDebugEnabled()) {
            log.debug("Add static audit attributs");
            log.debug("creationDate = " + now);
            log.debug("sendDate = " + now);
            log.debug("domain = " + domain);
            log.debug("context = " + context);
            log.debug("application = " + application);
            log.debug("serviceDestination = " + serviceDestination);
            log.debug("serviceReplyTo = " + serviceReplyTo);
        }

    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getServiceDestination() {
        return serviceDestination;
    }

    public void setServiceDestination(String serviceDestination) {
        this.serviceDestination = serviceDestination;
    }

    public String getServiceReplyTo() {
        return serviceReplyTo;
    }

    public void setServiceReplyTo(String serviceReplyTo) {
        this.serviceReplyTo = serviceReplyTo;
    }

    public EsbStore getStore() {
        return store;
    }

    public void setStore(EsbStore store) {
        this.store = store;
    }
}
