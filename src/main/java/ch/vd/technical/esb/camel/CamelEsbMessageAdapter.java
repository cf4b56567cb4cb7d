/*
 * Wraps a Camel Message so ESB metadata, body and attachments are read and written as string
 * headers on that message. Standard fields such as messageId, the dates, routing and business
 * identifiers each map to a fixed header name, and dates pass through one text pattern via toDate
 * and fromDate. Attachment content is not carried in the body: it goes to an EsbStore, and only a
 * reference is kept under a header prefixed attachment_. getAttachment later resolves that
 * reference through the store or, without one, as a URL. The wrapped message is shared state, so
 * it must be set by a constructor or setMessage before any accessor is used.
 */
package ch.vd.technical.esb.camel;

import ch.vd.technical.esb.marshaler.Constants;
import ch.vd.technical.esb.store.EsbStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Message;
import org.apache.camel.converter.jaxp.XmlConverter;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.w3c.dom.Document;

public class CamelEsbMessageAdapter {

    /**
     * Standard header names; getHeadersNames leaves these out so copying custom headers between
     * messages never carries them. processDefinitionId and processInstanceId are not listed, so
     * they count as custom and are copied.
     */
    private final static List<String> HEADERS = Collections.unmodifiableList(Arrays.asList("messageId",
            "creationDate", "sendDate", "receiveDate", "validated", "synchId", "serviceDestination", "serviceReplyTo", "businessUser", "businessId",
            "businessCorrelationId", "domain", "context", "application", "exceptionMessage", "exceptionTrace", "bodySize", "isTest", "isInternal",
            "isAck"));

    /**
     * Message that all accessors read and write; stays null with the no-argument constructor until
     * setMessage is called.
     */
    private Message message = null;
    /**
     * Optional store for attachment content; addAttachment requires it, while getAttachment and
     * getAttachmentStream open the reference as a URL when it is null.
     */
    private EsbStore esbStore = null;

    public CamelEsbMessageAdapter() {
    }

    public CamelEsbMessageAdapter(Message message) {
        this(message, null, false);
    }

    public CamelEsbMessageAdapter(Message message, boolean create) {
        this(message, null, create);
    }

    public CamelEsbMessageAdapter(Message message, EsbStore esbStore) {
        this(message, esbStore, false);
    }

    /**
     * With create set, stamps a new random UUID as messageId and one shared timestamp as both
     * creationDate and sendDate, overwriting any existing values; message must be non-null in that
     * case.
     */
    public CamelEsbMessageAdapter(Message message, EsbStore esbStore, boolean create) {
        this.message = message;
        this.esbStore = esbStore;

        if (create) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
            final String now = sdf.format(new Date());
            message.setHeader("messageId", UUID.randomUUID().toString());
            message.setHeader("creationDate", now);
            message.setHeader("sendDate", now);
        }
    }

    public String getMessageId() {
        return getHeader("messageId");
    }

    public void setMessageId(String messageId) {
        addHeader("messageId", messageId);
    }

    /**
     * Parses the creationDate header; returns null when the header is missing or does not match
     * the pattern, and the other date getters behave the same way.
     */
    public Date getMessageCreationDate() {
        return toDate(getHeader("creationDate"));
    }

    public void setMessageCreationDate(Date date) {
        addHeader("creationDate", fromDate(date));
    }

    public Date getMessageSendDate() {
        return toDate(getHeader("sendDate"));
    }

    public void setMessageSendDate(Date date) {
        addHeader("sendDate", fromDate(date));
    }

    public Date getMessageReceiveDate() {
        return toDate(getHeader("receiveDate"));
    }

    public void setMessageReceiveDate(Date date) {
        addHeader("receiveDate", fromDate(date));
    }

    public String getServiceDestination() {
        return getHeader("serviceDestination");
    }

    public void setServiceDestination(String serviceDestination) {
        addHeader("serviceDestination", serviceDestination);
    }

    public String getServiceReplyTo() {
        return getHeader("serviceReplyTo");
    }

    public void setServiceReplyTo(String serviceReplyTo) {
        addHeader("serviceReplyTo", serviceReplyTo);
    }

    public String getBusinessUser() {
        return getHeader("businessUser");
    }

    public void setBusinessUser(String businessUser) {
        addHeader("businessUser", businessUser);
    }

    public String getBusinessId() {
        return getHeader("businessId");
    }

    public void setBusinessId(String businessId) {
        addHeader("businessId", businessId);
    }

    public String getBusinessCorrelationId() {
        return getHeader("businessCorrelationId");
    }

    public void setBusinessCorrelationId(String businessCorrelationId) {
        addHeader("businessCorrelationId", businessCorrelationId);
    }

    public String getDomain() {
        return getHeader("domain");
    }

    public void setDomain(String domain) {
        addHeader("domain", domain);
    }

    public String getContext() {
        return getHeader("context");
    }

    public void setContext(String context) {
        addHeader("context", context);
    }

    public String getApplication() {
        return getHeader("application");
    }

    public void setApplication(String application) {
        addHeader("application", application);
    }
    
    public String getProcessDefinitionId() {
        return getHeader("processDefinitionId");
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        addHeader("processDefinitionId", processDefinitionId);
    }
    
    public String getProcessInstanceId() {
        return getHeader("processInstanceId");
    }

    public void setProcessInstanceId(String processInstanceId) {
        addHeader("processInstanceId", processInstanceId);
    }

    public Document getBody() throws Exception {
        return message.getBody(Document.class);
    }
    
    public byte[] getBodyAsByteArray() throws Exception {
        return message.getBody(byte[].class);
    }

    public String getBodyAsString() throws Exception {
        return message.getBody(String.class);
    }

    /**
     * Records bodySize as the character count of the string, not its byte length, e.g. "<a/>"
     * gives "4".
     */
    public void setBody(String body) throws Exception {
        message.setBody(body);
        addHeader("bodySize", Integer.toString(body.length()));
    }

    /**
     * Serialises the DOM to XML text with the converter's default output settings, then stores it
     * through setBody(String) so bodySize is set too.
     */
    public void setBody(Document body) throws Exception {
        String xml = new XmlConverter().toString(body, null);
        setBody(xml);
    }

    /**
     * Puts a placeholder element rather than null in the body while bodySize says 0.
     */
    public void setBodyEmpty() {
        message.setBody("<empty/>");
        addHeader("bodySize", "0");
    }

    /**
     * Treats a null or whitespace-only body as empty; a body set by setBodyEmpty holds the
     * eight-character placeholder and so returns false here.
     */
    public boolean isBodyEmpty() {
        if (message.getBody() != null) {
            String body = message.getBody(String.class);
            body = body.trim();
            if (body.length() == 0) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Asks Camel to convert the header value to String; Assert.notNull throws
     * IllegalArgumentException for a null name.
     */
    public String getHeader(String header) {
        Assert.notNull(header, "header name cannot be null");
        return message.getHeader(header, String.class);
    }

    /**
     * Looks the header up under its dotted name rewritten with underscores, e.g. "a.b" is read as
     * "a_b".
     */
    public String getHeaderJMS(String header) {
        String headerJms = replaceDotWithUnderline(header);
        return getHeader(headerJms);
    }

    /**
     * Returns only custom headers: names starting with attachment_, the standard names in HEADERS
     * and the blacklisted properties are all skipped. The list is a new one, so callers may change
     * it.
     */
    public List<String> getHeadersNames() {
        final List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : message.getHeaders().entrySet()) {
            String header = entry.getKey();
            if (!header.startsWith("attachment_") && !HEADERS.contains(header) && !Constants.blackListProperties.contains(header) ) {
                names.add(header);
            }
        }
        return names;
    }

    /**
     * Copies values from in onto this message, overwriting headers of the same name; standard
     * headers and attachment references of in are not copied.
     */
    public void addHeaders(CamelEsbMessageAdapter in) {
        // copy the non-standard headers
        for (String headerName : in.getHeadersNames()) {
            addHeader(headerName, in.getHeader(headerName));
        }
    }

    /**
     * Rejects attachment_ names so attachment references are only written through addAttachment; a
     * null value is passed to Camel as is.
     */
    public void addHeader(String name, String value) {
        Assert.notNull(name, "header name cannot be null");

        if (name.startsWith("attachment_")) {
            throw new IllegalArgumentException("name attribute can not start with attachment_");
        }

        message.setHeader(name, value);
    }
    
    public void addHeaderJMS(String name, String value) {
        String nameJms = replaceDotWithUnderline(name);
        addHeader(nameJms, value);
    }

    /**
     * Strips the attachment_ prefix from each matching header, e.g. attachment_data yields data;
     * order follows the header map's iteration.
     */
    public List<String> getAttachmentNames() {
        final List<String> names = new ArrayList<String>();

        Map<String, Object> headers = message.getHeaders();
        for (String header : headers.keySet()) {
            if (header.startsWith("attachment_")) {
                names.add(header.substring("attachment_".length()));
            }
        }

        return names;
    }

    /**
     * Requires a store and the domain, context and application headers to be set first, since the
     * store receives all three along with the data. Whatever the store returns is saved under
     * attachment_<name>, replacing any earlier reference of that name.
     */
    public void addAttachment(String name, InputStream data) throws Exception {
        Assert.notNull(esbStore, "esbStore must be set to add attachment");
        Assert.notNull(name, "attachment name cannot be null");
        Assert.notNull(getDomain(), "domain must be set before adding attachment");
        Assert.notNull(getContext(), "context must be set before adding attachment");
        Assert.notNull(getApplication(), "application must be set before adding attachment");

        message.setHeader("attachment_" + name, esbStore.store(getDomain(), getContext(), getApplication(), data));
    }

    /**
     * Runs the same checks before wrapping the array in a stream and delegating, so a missing
     * precondition fails before any stream is made.
     */
    public void addAttachment(String name, byte[] data) throws Exception {

        Assert.notNull(esbStore, "esbStore must be set to add attachment");
        Assert.notNull(name, "attachment name cannot be null");
        Assert.notNull(getDomain(), "domain must be set before adding attachment");
        Assert.notNull(getContext(), "context must be set before adding attachment");
        Assert.notNull(getApplication(), "application must be set before adding attachment");

        ByteArrayInputStream in = new ByteArrayInputStream(data);
        addAttachment(name, in);
    }

    /**
     * Resolves the attachment_<name> reference through the store, or opens it as a URL when no
     * store is set, and reads the whole content into memory; FileCopyUtils closes the stream
     * afterwards. Returns null when no such header exists.
     */
    public byte[] getAttachment(String name) throws Exception {
        Assert.notNull(name, "attachment name cannot be null");

        String url = getHeader("attachment_" + name);
        if (url != null) {
            if (esbStore == null) {
                return FileCopyUtils.copyToByteArray(new URL(url).openStream());
            } else {
                return FileCopyUtils.copyToByteArray(esbStore.get(url));
            }
        } else {
            return null;
        }

    }

    /**
     * Same lookup as getAttachment but hands back the open stream, which the caller must close;
     * null when the header is missing.
     */
    public InputStream getAttachmentStream(String name) throws Exception {
        Assert.notNull(name, "attachment name cannot be null");

        String url = getHeader("attachment_" + name);
        if (url != null) {
            if (esbStore == null) {
                return new URL(url).openStream();
            } else {
                return esbStore.get(url);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the stored reference without reading any content, so callers can test for an
     * attachment cheaply.
     */
    public String getAttachmentRef(String name) {
        Assert.notNull(name, "attachment name cannot be null");

        return getHeader("attachment_" + name);
    }

    /**
     * True whenever the exceptionMessage header is present, even if its value is empty.
     */
    public boolean isExceptionMessage() {
        return (getExceptionMessage() == null) ? false : true;
    }

    public String getExceptionMessage() {
        return getHeader("exceptionMessage");
    }

    public void setExceptionMessage(String exceptionMessage) {
        addHeader("exceptionMessage", exceptionMessage);
    }

    public String getExceptionTrace() {
        return getHeader("exceptionTrace");
    }

    public void setExceptionTrace(String exceptionTrace) {
        addHeader("exceptionTrace", exceptionTrace);
    }

    /**
     * Fills this message as the reply to m: copies m's custom headers, sets businessCorrelationId
     * to m's businessId and serviceDestination to m's serviceReplyTo, then empties the body.
     * messageId and the dates are not touched here.
     */
    public void prepareForResponse(CamelEsbMessageAdapter m) {
        // add all headers except the standard ones and the attachments
        List<String> names = m.getHeadersNames();
        for (String name : names) {
            if (!HEADERS.contains(name) && !name.startsWith("attachment_")  && !Constants.blackListProperties.contains(name)) {
                addHeader(name, m.getHeader(name));
            }
        }

        // set the correct businessCorrelationId
        setBusinessCorrelationId(m.getBusinessId());

        // set the correct serviceDestination
        setServiceDestination(m.getServiceReplyTo());

        // empty body
        setBodyEmpty();
    }

    /**
     * Runs prepareForResponse, then copies each named header from the request, standard ones
     * included, overwriting earlier values; a name starting with attachment_ makes addHeader
     * throw.
     */
    public void prepareForResponseWithHeaders(CamelEsbMessageAdapter message, String[] headers) {
        prepareForResponse(message);

        for (String header : headers) {
            addHeader(header, message.getHeader(header));
        }
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public EsbStore getEsbStore() {
        return esbStore;
    }

    public void setEsbStore(EsbStore esbStore) {
        this.esbStore = esbStore;
    }

    /**
     * Parses with the shared pattern and returns null on any failure, including a null input,
     * instead of throwing.
     */
    private Date toDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S").parse(date);
        } catch (Exception e) {
            // ignore exception...
        }
        return null;
    }

    /**
     * Formats with the same pattern so toDate can read the value back; any failure yields null,
     * which the setters then store as the header value.
     */
    private String fromDate(Date date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S").format(date);
        } catch (Exception e) {
            // ignore exception...
        }
        return null;
    }
    
    /**
     * Maps every dot to an underscore, e.g. "a.b.c" becomes "a_b_c"; null passes through
     * unchanged.
     */
    public static String replaceDotWithUnderline(String jmsHeaderName) {
        String result;
        if (jmsHeaderName != null) {
            result = jmsHeaderName.replace('.', '_');
        } else {
            result = jmsHeaderName;
        }

        return result;
    }

}
