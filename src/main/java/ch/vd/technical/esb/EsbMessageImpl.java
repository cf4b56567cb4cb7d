/*
 * Implements the ESB message as a map of string headers, one XML body held as a Source, and a map
 * of attachments keyed by name. Typed setters all go through addHeaderInternal, which skips name
 * checks and treats null as removal, while the public addHeader and addAttachment first run
 * validatePropertyName. Every body setter funnels into setBody(Source), which converts the input
 * with SourceTransformer, and body getters convert back on each call. validate checks the
 * destination, mandatory headers, identifier characters and attribute length, and collects every
 * problem before throwing one exception.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.EsbDataHandler;
import ch.vd.technical.esb.util.EsbUrlDataHandler;
import ch.vd.technical.esb.util.SourceTransformer;
import ch.vd.technical.esb.util.StringSource;
import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.util.StringUtils;
import org.w3c.dom.Document;

/**
 * Implémentation d'un message ESB
 *
 * Classe interne à la librairie.
 *
 *
 */
public class EsbMessageImpl implements EsbMessage {

	public static final String ESB_CONTEXT_ACK = "ack";

	/**
	 * Utilisateur utilisé par défaut pour certains messages ESB
	 * (ack, erreur, timeout, etc.)
	 */
	public static final String ESB_BUSINESS_USER = "esbClientUser";

	public static final String ESB_ACK_MESSAGE_ID = "ackMessageId";

	public static final String ESB_ACK_DESTINATION = "ackDestination";

	public static final String ESB_ORIG_MESSAGE_ID = "origMessageId";

	public static final String ESB_ORIG_DOMAIN = "origDomain";

	public static final String ESB_ORIG_APPLICATION = "origApplication";

	public static final String ESB_ORIG_CONTEXT = "origContext";

	public static final String ESB_ORIG_DESTINATION = "origServiceDestination";

	/**
	 * Listed among the invalid property names, so addHeader refuses it as a header name.
	 */
	public static final String ESB_CLIENT_VERSION = "esbClientVersion";

	public static final String ESB_PROVIDER_VERSION = "esbProviderVersion";

	public static final String ESB_CLIENT_TIMEOUT = "esbClientTimeout";

	/**
	 * Corps vide par défaut
	 */
	private static final String EMPTY_BODY = "<empty/>";
	/**
	 * Used as the initial body of every new message and as the replacement whenever a setBody
	 * overload receives null. It wraps an XML declaration followed by the empty element.
	 */
	private static final Source EMPTY_BODY_SOURCE = new StringSource("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" + EMPTY_BODY);

	/**
	 * These headers must be present for validate to pass. An empty string counts as present here,
	 * but serviceDestination is also checked separately for text.
	 */
	private static final String[] MANDATORY_FIELDS = new String[] { EsbMessageImpl.SERVICE_DESTINATION, BUSINESS_USER, BUSINESS_ID, CONTEXT };
	private static final String[] APP_ID_FIELDS = new String[] { DOMAIN, CONTEXT, APPLICATION };
	/**
	 * The star quantifier lets an empty value pass. matches() requires the whole value to fit, so
	 * my-app_1.0 passes and my app fails on the space.
	 */
	private static final Pattern APP_ID_PATTERN = Pattern.compile("[\\.\\-_A-Za-z0-9]*");

	/**
	 * Liste des champs soumis à la taille des attributs JMS (leur taille est limitée à 255 caractères)
	 * uniquement pour les champs submis à validation
	 */
	private static final String[] TOO_LARGE_FIELDS = new String[] { SERVICE_DESTINATION,
		BUSINESS_USER, BUSINESS_ID, BUSINESS_CORRELATION_ID,
		DOMAIN, CONTEXT, APPLICATION };

	/**
	 * Liste des propriétés invalides
	 */
	private static final String[] INVALID_PROPERTY_NAME = new String[] { ESB_CLIENT_VERSION, ESB_PROVIDER_VERSION,
		"NULL", "TRUE", "FALSE", "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE" };

	/**
	 * Liste des préfixes de propriétés invalides
	 */
	private static final String[] INVALID_PROPERTY_NAME_PREFIX = new String[] { "JMS" };

	/**
	 * Taille maximum d'un attribut JMS
	 */
	private static final int MAX_ATTRIBUTE_LENGTH = 255;

	/**
	 * Default encoding for byte and stream output of the body.
	 */
	private static final String DEFAULT_XML_ENCODING = "UTF-8";

	/**
	 * Liste des entêtes réservés. Cette liste est accessible en lecture seule.
	 */
	private static final List<String> HEADERS = Collections.unmodifiableList(Arrays.asList(
			MESSAGE_ID,
			MESSAGE_CREATION_DATE,
			MESSAGE_SEND_DATE,
			MESSAGE_RECEIVE_DATE,
			MESSAGE_VALIDATED,
			MESSAGE_ENCRYPTED,
			MESSAGE_SYNCH_ID,
			SERVICE_DESTINATION,
			SERVICE_REPLY_TO,
			BUSINESS_USER,
			BUSINESS_ID,
			BUSINESS_CORRELATION_ID,
			DOMAIN,
			CONTEXT,
			APPLICATION,
			EXCEPTION_MESSAGE,
			EXCEPTION_TRACE,
			"bodySize",
			MESSAGE_IS_TEST,
			MESSAGE_IS_INTERNAL,
			MESSAGE_IS_ACK));

	/**
	 * Holds every header, both reserved and custom. It is a plain unsynchronized HashMap, so
	 * concurrent use of one message needs outside locking.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Starts as the empty body. Every setter replaces null input with the empty body, so a setter
	 * never stores null here.
	 */
	private Source body;

	/**
	 * Attachments keyed by a name that passed validatePropertyName. Adding under an existing name
	 * replaces the earlier entry.
	 */
	private Map<String, EsbDataHandler> attachments = new HashMap<String, EsbDataHandler>();

	/**
	 * A per-message converter used by every body getter, body setter and XML attachment.
	 */
	private SourceTransformer sourceTransformer = new SourceTransformer();

	/**
	 * Package-private, so instances come from the factory. Each message gets a random UUID id, its
	 * creation time in DATE_FORMAT, and the empty body.
	 */
	EsbMessageImpl() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		this.headers.put(MESSAGE_ID, UUID.randomUUID().toString());
		this.headers.put(MESSAGE_CREATION_DATE, sdf.format(new Date()));

		this.body = EMPTY_BODY_SOURCE;
	}

	/**
	 * Crée un message en réponse, pour un Ack ou une Erreur
	 *
	 * @param source le message source
	 * @throws ESBValidationException
	 */
	EsbMessageImpl(EsbMessage source) throws ESBValidationException {
		// Runs the default constructor first, so the reply has its own id and creation date rather
		// than the source's.
		this();
		this.setBusinessCorrelationId(source.getBusinessId());
		// When the source has no serviceReplyTo, this passes null, which leaves the destination
		// unset so validate fails until it is set.
		this.setServiceDestination(source.getServiceReplyTo());

		// For an EsbMessageImpl source, only non-reserved names that pass validatePropertyName
		// come back, so the addHeader calls below do not fail on the name.
		Set<String> names = source.getCustomHeadersNames();
		for (String name : names) {
			addHeader(name, source.getHeader(name));
		}
	}

	@Override
	public String getMessageId() {
		return getHeader(MESSAGE_ID);
	}

	@Override
	public Date getMessageCreationDate() {
		// toDate throws IllegalArgumentException if the header is missing or not in DATE_FORMAT.
		return toDate(getHeader(MESSAGE_CREATION_DATE));
	}

	@Override
	public Date getMessageSendDate() {
		return toDate(getHeader(MESSAGE_SEND_DATE));
	}

	@Override
	public Date getMessageReceiveDate() {
		return toDate(getHeader(MESSAGE_RECEIVE_DATE));
	}

	@Override
	public String getServiceDestination() {
		return getHeader(SERVICE_DESTINATION);
	}

	@Override
	public void setServiceDestination(String serviceDestination) {
		// Like every typed setter, passing null removes the header instead of storing it.
		addHeaderInternal(SERVICE_DESTINATION, serviceDestination);
	}

	@Override
	public String getServiceReplyTo() {
		return getHeader(SERVICE_REPLY_TO);
	}

	@Override
	public void setServiceReplyTo(String serviceReplyTo) {
		addHeaderInternal(SERVICE_REPLY_TO, serviceReplyTo);
	}

	@Override
	public String getBusinessUser() {
		return getHeader(BUSINESS_USER);
	}

	@Override
	public void setBusinessUser(String businessUser) {
		addHeaderInternal(BUSINESS_USER, businessUser);
	}

	@Override
	public String getBusinessId() {
		return getHeader(BUSINESS_ID);
	}

	@Override
	public void setBusinessId(String businessId) {
		addHeaderInternal(BUSINESS_ID, businessId);
	}

	@Override
	public String getBusinessCorrelationId() {
		return getHeader(BUSINESS_CORRELATION_ID);
	}

	@Override
	public void setBusinessCorrelationId(String businessCorrelationId) {
		addHeaderInternal(BUSINESS_CORRELATION_ID, businessCorrelationId);
	}

	@Override
	public String getDomain() {
		return getHeader(DOMAIN);
	}

	/**
	 * This setter exists only on the implementation; the interface offers getDomain without a
	 * setter.
	 */
	public void setDomain(String domain) {
		addHeaderInternal(DOMAIN, domain);
	}

	@Override
	public String getContext() {
		return getHeader(CONTEXT);
	}

	@Override
	public void setContext(String context) {
		addHeaderInternal(CONTEXT, context);
	}

	@Override
	public String getApplication() {
		return getHeader(APPLICATION);
	}

	/**
	 * Like setDomain, it is available only on the implementation type.
	 */
	public void setApplication(String application) {
		addHeaderInternal(APPLICATION, application);
	}

	@Override
	public OperationType getOperation() {
		// A stored value that is not an exact OperationType name makes valueOf throw
		// IllegalArgumentException.
		if (getHeader(OPERATION) != null) {
			return OperationType.valueOf(getHeader(OPERATION));
		}
		return null;
	}

	@Override
	public void setOperation(OperationType operation) {
		// Unlike the other setters, null leaves any earlier operation in place instead of removing
		// it.
		if (operation != null) {
			addHeaderInternal(OPERATION, operation.name());
		}
	}

	@Override
	public String getProcessDefinitionId() {
		return getHeader(PROCESS_DEFINITION_ID);
	}

	@Override
	public void setProcessDefinitionId(String processDefinitionId) {
		addHeaderInternal(PROCESS_DEFINITION_ID, processDefinitionId);
	}

	@Override
	public String getProcessInstanceId() {
		return getHeader(PROCESS_INSTANCE_ID);
	}


	@Override
	public void setProcessInstanceId(String processInstanceId) {
		addHeaderInternal(PROCESS_INSTANCE_ID, processInstanceId);
	}

	@Override
	public Source getBodyAsSource() {
		// Returns the held Source reference itself, with no conversion.
		return this.body;
	}

	@Override
	public Document getBodyAsDocument() throws Exception {
		// The body is converted again on every call, and the result is not kept.
		return sourceTransformer.toDOMDocument(this.body);
	}

	@Override
	public byte[] getBodyAsByteArray() throws Exception {
		return getBodyAsByteArray(DEFAULT_XML_ENCODING);
	}

	@Override
	public byte[] getBodyAsByteArray(String encoding) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(buffer);
		// Serializes the body into an in-memory buffer in the requested encoding, then returns the
		// collected bytes.
		sourceTransformer.toResult(this.body, result, encoding);
		return buffer.toByteArray();
	 }

	@Override
	public String getBodyAsString() throws Exception {
		return sourceTransformer.toString(this.body);
	}

	@Override
	public String getBodyAsString(String encoding) throws Exception {
		// The string form uses the transformer's default. Below, only the declared encoding text
		// is rewritten; the characters themselves are not re-encoded.
		String result = getBodyAsString();			// Encoding par défaut
		// The non-greedy match stops at the first closing quote, and replaceFirst rewrites only
		// the first encoding="..." occurrence, the one in the XML declaration.
		String searchReg = "encoding=\".*?\"";
		String replaceReg = "encoding=\""+encoding+"\"";
		result = result.replaceFirst(searchReg, replaceReg);

		return result;
	}

	@Override
	public void bodyToOutputStream(OutputStream out) throws Exception {
		StreamResult result = new StreamResult(out);
		sourceTransformer.toResult(this.body, result, DEFAULT_XML_ENCODING);
	}

	@Override
	public void bodyToOutputStream(OutputStream out, String encoding) throws Exception {
		StreamResult result = new StreamResult(out);
		sourceTransformer.toResult(this.body, result, encoding);
	}

	@Override
	public void setBody(Source body) throws Exception {
		if (body != null) {
			// The other setBody overloads wrap their input and end here, so this is the single
			// place where the stored body is produced.
			this.body = this.sourceTransformer.toDOMSource(body);
		} else {
			// Null resets to the empty body through the same conversion path instead of storing
			// the shared constant directly.
			setBody(EMPTY_BODY_SOURCE);
		}
	}

	@Override
	public void setBody(InputStream body) throws Exception {
		if (body != null) {
			setBody(new StreamSource(body));
		} else {
			setBody(EMPTY_BODY_SOURCE);
		}
	}

	@Override
	public void setBody(Document body) throws Exception {
		if (body != null) {
			setBody(new DOMSource(body));
		} else {
			setBody(EMPTY_BODY_SOURCE);
		}
	}

	@Override
	public void setBody(String body) throws Exception {
		if (body != null) {
			setBody(new StringSource(body));
		} else {
			setBody(EMPTY_BODY_SOURCE);
		}
	}

	@Override
	public String getHeader(String key) {
		return this.headers.get(key);
	}

	@Override
	public Set<String> getHeadersNames() {
		// Returns the live key view of the header map, so removing a name through it removes the
		// header without any check.
		return this.headers.keySet();
	}

	@Override
	public Set<String> getCustomHeadersNames() {
		// Returns a fresh set, so callers may change it without touching the message.
		Set<String> headers = new HashSet<String>();

		for (String name : this.headers.keySet()) {
			// Keeps names that are neither reserved nor rejected by validatePropertyName. For
			// example, errorCode or processInstanceId is kept and copied into replies, while
			// businessIdX is dropped because it contains businessId.
			if (!HEADERS.contains(name) && isValidatePropertyName(name)) {
				headers.add(name);
			}
		}

		return headers;
	}

	// Pour ajouter et supprimer des entêtes dans une partie de la librairie, dont on veut s'assurer qu'il n'échoue pas
	public void addHeaderInternal(String name, String value) {
		// Null deletes the header, so no key in the map ever holds a null value.
		if (value != null) {
			this.headers.put(name, value);
		} else if (this.headers.containsKey(name)) {
			this.headers.remove(name);
		}
	}

	@Override
	public void addHeader(String name, String value) throws ESBValidationException {
		// Name checks run only here and in addAttachment. Typed setters bypass them, which is how
		// reserved keys get written.
		validatePropertyName(name);
		addHeaderInternal(name, value);
	}

	@Override
	public void removeHeader(String key) {
		// There is no name check, so reserved headers such as messageId can be removed too.
		this.headers.remove(key);
	}

	@Override
	public EsbDataHandler getAttachment(String key) {
		return this.attachments.get(key);
	}

	@Override
	public InputStream getAttachmentAsStream(String key) throws Exception {
		// Returns null when no attachment has this name or when its handler holds no DataHandler.
		EsbDataHandler edh = this.attachments.get(key);
		if (edh != null) {
			DataHandler dh = edh.getDataHandler();
			if (dh != null) {
				return dh.getInputStream();
			}
			return null;
		}
		return null;
	}

	@Override
	public byte[] getAttachmentAsByteArray(String key) throws IOException {
		EsbDataHandler edh = this.attachments.get(key);
		if (edh != null) {
			DataHandler dh = edh.getDataHandler();
			if (dh != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Copies the whole attachment content into memory.
				dh.writeTo(buffer);
				return buffer.toByteArray();
			}
			return null;
		}
		  return null;
	 }

	@Override
	public String getAttachmentRef(String key) {
		EsbDataHandler edh = this.attachments.get(key);
		if (edh != null) {
			return edh.getRef();
	 }
		return null;
	}

	@Override
	public Set<String> getAttachmentsNames() {
		return this.attachments.keySet();
	}

	@Override
	public void addAttachment(String key, EsbDataHandler value) throws Exception {
		// Attachment names follow the same rules as header names, including the reserved-word and
		// esb checks.
		validatePropertyName(key);
		this.attachments.put(key, value);
	}

	@Override
	public void addAttachment(String key, InputStream data) throws Exception {
		// Wraps the stream in an EsbUrlDataHandler. Byte-array and XML attachments also arrive
		// here.
		addAttachment(key, new EsbUrlDataHandler(data));
	}

	@Override
	public void addAttachment(String key, byte[] data) throws Exception {
		// A null array fails here, because ByteArrayInputStream rejects null.
		addAttachment(key, new ByteArrayInputStream(data));
	}

	@Override
	public void addXmlAttachment(String key, String data) throws Exception {
		addXmlAttachment(key, new StringSource(data));
	}

	@Override
	public void addXmlAttachment(String key, Document data) throws Exception {
		addXmlAttachment(key, new DOMSource(data));
	}

	private void addXmlAttachment(String key, Source data) throws Exception {
		// The XML is serialized to a stream first, then stored as an ordinary binary attachment.
		InputStream is = sourceTransformer.toInputStream(data);
		addAttachment(key, is);
	}

	@Override
	public void removeAttachment(String key) {
		this.attachments.remove(key);
	}

	/**
	 * Valide le nom d'une propriété tout autant dans la nature de l'identifiant Java 'Java Identifier', que
	 * les contraintes Esb
	 *
	 * @param name de la propriété
	 *
	 * @throws ESBValidationException
	 */
	private void validatePropertyName(String name) throws ESBValidationException {
		// Rejects null, empty and non-identifier characters before any trimming, so a name with a
		// leading or trailing space already fails here.
		validateJavaIdentifierName(name);

		String nameUppercase = name.trim().toUpperCase();

		name = name.trim();

		for (int i = 0; i < INVALID_PROPERTY_NAME.length; i++) {
			// Compares the whole name while ignoring case, so and or Like is rejected, but
			// andValue passes this step.
			if (nameUppercase.equals(INVALID_PROPERTY_NAME[i].toUpperCase())) {
				throw new ESBValidationException("Invalid property name. Property name cannot be " + INVALID_PROPERTY_NAME[i]);
			}
		}

		for (int i = 0; i < INVALID_PROPERTY_NAME_PREFIX.length; i++) {
			// Only the start counts: JMSXGroupID is rejected, while myJmsKey passes.
			if (nameUppercase.startsWith(INVALID_PROPERTY_NAME_PREFIX[i])) {
				throw new ESBValidationException("Invalid property name. Property name cannot start with " + INVALID_PROPERTY_NAME_PREFIX[i]);
			}
		}

		// The comparison is case-sensitive, so Attachment_x passes this step.
		if (name.startsWith(ATTACHMENT_PREFIX)) {
			throw new ESBValidationException("Invalid property name. Property name cannot start with " + ATTACHMENT_PREFIX);
		}

		for (String reservedHeader : HEADERS) {
			// This is a case-sensitive substring test. For example, myDomainKey passes, but
			// xdomain fails because it contains domain.
			if (name.indexOf(reservedHeader) > -1) {
				throw new ESBValidationException("Invalid property name. Property name cannot contain value " + reservedHeader);
			}
		}

		// Any name containing esb in any case fails, for example myEsbFlag.
		if (nameUppercase.indexOf("ESB") > -1)  {
			throw new ESBValidationException("Invalid property name. Property name cannot contain value esb (case insensitive)");
		}
	}

	/**
	 * Vérifie si la syntaxe du nom d'une propriété est valide
	 *
	 * @param name de la propriété
	 *
	 * @return <b>true</b> si la syntaxe est valide, <b>false</b> sinon
	 */
	private boolean isValidatePropertyName(String name) {
		// Turns the throwing check into a boolean filter for getCustomHeadersNames.
		try {
			validatePropertyName(name);
			return true;
		} catch (ESBValidationException e) {
			return false;
		}
	}

	/**
	 * Valide l'identifiant du nom d'une propriété par rapport à la nomenclature Java.
	 *
	 * @param name de la propriété
	 *
	 * @throws ESBValidationException
	 */
	private void validateJavaIdentifierName(String name) throws ESBValidationException {
		if (name == null) {
			throw new ESBValidationException("Invalid property name. Property name cannot be null");
		}

		int n = name.length();
		if (n == 0) {
			throw new ESBValidationException("Invalid property name. Property name cannot be 0 length empty string");
		}

		// The first character must be a valid Java identifier start, so 1abc fails on the 1 while
		// a1bc passes. Later characters may include digits.
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			throw new ESBValidationException("Invalid property name. Property name cannot start with caracter <" + name.charAt(0) + ">");
		}

		for (int i = 1; i < n; i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				throw new ESBValidationException("Invalid property name. Property name cannot contain caracter <" + name.charAt(i) + ">");
			}
		}
	}

	/**
	 * Cette méthode est publique et instancie une exception si message non valide.
	 */
	public void validate() throws ESBValidationException {
		// Errors are accumulated so that one exception lists every problem found.
		List<String> messages = new ArrayList<String>();

		// A null, empty or whitespace-only destination fails. A null destination is also reported
		// again as mandatory below, giving two entries.
		if (!StringUtils.hasText(getServiceDestination())) {
			messages.add("serviceDestination cannot be null or empty");
		}

		// The match is exact and case-sensitive, so ESB as a destination is not refused by this
		// check.
		if ("esb".equals(getServiceDestination())) {
			messages.add("'esb' as serviceDestination is not allowed");
		}

		for (String field : MANDATORY_FIELDS) {
			// Only absence is tested here, so an empty businessId still passes this check.
			if (getHeader(field) == null) {
				messages.add(field + " is mandatory");
			}
		}

		for (String field : APP_ID_FIELDS) {
			if (getHeader(field) != null) {
				// Only present values are checked. For example, a context of my.ctx passes, while
				// my ctx is refused for the space.
				Matcher m = APP_ID_PATTERN.matcher(getHeader(field));
				if (!m.matches()) {
					messages.add("Invalid value for field " + field + ": \"" + getHeader(field) + "\", characters allowed: '.','-','_',A-Z,a-z,0-9 .");
				}
			}
		}

		for (String field : TOO_LARGE_FIELDS) {
			// Counts characters: a 256-character businessId is reported, while 255 characters
			// pass.
			if (getHeader(field) != null && getHeader(field).length() > MAX_ATTRIBUTE_LENGTH) {
				messages.add(field + " value is too large");
			}
		}

		if (messages.size() != 0) {
			throw new ESBValidationException("EsbMessage validation error : " + Arrays.toString(messages.toArray()));
		}
	}

	@Override
	public String getExceptionMessage() {
		return this.headers.get(EXCEPTION_MESSAGE);
	}

	@Override
	public String getExceptionTrace() {
		return this.headers.get(EXCEPTION_TRACE);
	}

	/*
	 * Méthode récupérant la date à partir d'une chaine de caractères
	 */
	private Date toDate(String date) {
		try {
			// A null header fails inside parse and, like a malformed value, surfaces as
			// IllegalArgumentException.
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (Exception e) {
		 throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getErrorCode() throws Exception {
		return getHeader(ERROR_CODE);
	}

	@Override
	public ErrorType getErrorType() throws Exception {
		ErrorType errorType = null;
		String errorTypeHeader = getHeader(ERROR_TYPE);
		if (errorTypeHeader != null) {
			// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
			// For example, business fails, while BUSINESS returns the constant.
			errorType = ErrorType.valueOf(errorTypeHeader);
		}
		return errorType;
	}

	/**
	 * @return true si le message est marqué comme interne
	 */
	public boolean isInternal() {
		String internalHeader = getHeader(EsbMessageImpl.MESSAGE_IS_INTERNAL);
		// parseBoolean accepts true in any case. Any other text, including yes, reads as false.
		return internalHeader != null &&  Boolean.parseBoolean(internalHeader);
	}

	/**
	 * Marque le message comme interne
	 */
	public void setInternal() {
		// Setting the flag is one-way here; only removeHeader with the isInternal key clears it.
		addHeaderInternal(EsbMessageImpl.MESSAGE_IS_INTERNAL, Boolean.TRUE.toString());
	}


	/**
	 * @return true si le message est marqué comme testé
	 */
	public boolean isTest() {
		String testHeader = getHeader(EsbMessageImpl.MESSAGE_IS_TEST);
		// Uses the same rule as isInternal: only true in any case counts.
		return testHeader != null &&  Boolean.parseBoolean(testHeader);
	}

	/**
	 * Marque le message comme testé
	 */
	public void setTest() {
		addHeaderInternal(EsbMessageImpl.MESSAGE_IS_TEST, Boolean.TRUE.toString());
	}

	/**
	 * @return true si le message est marqué comme un ack
	 */
	public boolean isAck() {
		String ackHeader = getHeader(EsbMessageImpl.MESSAGE_IS_ACK);
		// Uses the same rule as isInternal: only true in any case counts.
		return ackHeader != null &&  Boolean.parseBoolean(ackHeader);
	}

	/**
	 * Marque le message comme un ack
	 */
	public void setAck() {
		addHeaderInternal(EsbMessageImpl.MESSAGE_IS_ACK, Boolean.TRUE.toString());
	}
}
