/*
 * Declares the contract of an ESB message made of three parts: string headers keyed by the
 * constants below, an XML body readable as a Source, DOM document, bytes, string or stream, and
 * named attachments. Most typed getters and setters are views over one header map, so a typed
 * setter and addHeader with the same key touch the same entry. Free header and attachment names
 * are checked against reserved keys listed here, and a fixed subset of headers must be present for
 * validation to pass.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.EsbDataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;

import javax.xml.transform.Source;

import org.w3c.dom.Document;

/**
 * Interface d'un message ESB
 *
 *
 */
public interface EsbMessage {

	/**
	 * Set to a random UUID string when a message is built by the implementation's no-argument
	 * constructor, so a reply gets its own id.
	 */
	public static final String MESSAGE_ID = "messageId";
	/**
	 * Filled at creation with the current time formatted with DATE_FORMAT, and parsed back with
	 * the same pattern by getMessageCreationDate.
	 */
	public static final String MESSAGE_CREATION_DATE = "creationDate";
	/**
	 * Parsed with DATE_FORMAT by getMessageSendDate, which throws IllegalArgumentException while
	 * this header is absent or malformed.
	 */
	public static final String MESSAGE_SEND_DATE = "sendDate";
	/**
	 * Read the same way as the send date, so the receive-date getter also throws when the header
	 * is missing.
	 */
	public static final String MESSAGE_RECEIVE_DATE = "receiveDate";
	/**
	 * This key and the other reserved keys are excluded from custom headers, and addHeader refuses
	 * any name that contains one of them as a substring.
	 */
	public static final String MESSAGE_VALIDATED = "validated";
	public static final String MESSAGE_ENCRYPTED = "encrypted";
	public static final String MESSAGE_SYNCH_ID = "synchId";
	/**
	 * Holds the text true once setTest is called, and isTest accepts true written in any case.
	 */
	public static final String MESSAGE_IS_TEST = "isTest";
	/**
	 * Set by setInternal and read by isInternal with the same true-in-any-case rule.
	 */
	public static final String MESSAGE_IS_INTERNAL = "isInternal";
	/**
	 * Set by setAck and read by isAck. Like the other flags, it can only be cleared with
	 * removeHeader.
	 */
	public static final String MESSAGE_IS_ACK = "isAck";
	/**
	 * Mandatory for validation and capped at 255 characters. A reply built from another message
	 * starts without it, so it has to be set before the reply validates.
	 */
	public static final String BUSINESS_USER = "businessUser";
	/**
	 * Mandatory for validation. A reply copies this value into its own businessCorrelationId.
	 */
	public static final String BUSINESS_ID = "businessId";
	/**
	 * Not mandatory, but capped at 255 characters when present.
	 */
	public static final String BUSINESS_CORRELATION_ID = "businessCorrelationId";
	/**
	 * Optional, but when present it may hold only letters, digits, dot, dash and underscore, up to
	 * 255 characters. An empty value matches the pattern.
	 */
	public static final String DOMAIN = "domain";
	/**
	 * Mandatory, and it follows the same character and length rules as domain.
	 */
	public static final String CONTEXT = "context";
	/**
	 * Optional. When present, it follows the same character and length rules as domain.
	 */
	public static final String APPLICATION = "application";
	/**
	 * Mandatory, and it must contain non-whitespace text. The exact lowercase value esb is
	 * refused. A reply takes its destination from the source's serviceReplyTo.
	 */
	public static final String SERVICE_DESTINATION = "serviceDestination";
	/**
	 * Copied into the serviceDestination of a reply. If it is absent, the reply has no destination
	 * and fails validation until one is set.
	 */
	public static final String SERVICE_REPLY_TO = "serviceReplyTo";
	/**
	 * Stored as the enum constant's name. An unknown name makes getOperation throw
	 * IllegalArgumentException.
	 */
	public static final String OPERATION = "operation";
	/**
	 * Returned as raw text by getExceptionMessage. Because it is reserved, addHeader refuses it as
	 * a name.
	 */
	public static final String EXCEPTION_MESSAGE = "exceptionMessage";
	/**
	 * Returned as raw text by getExceptionTrace, and reserved like the exception message.
	 */
	public static final String EXCEPTION_TRACE = "exceptionTrace";
	/**
	 * Used for every stored date header. A single S prints milliseconds without padding, so 5 ms
	 * appear as 5. No time zone is stored, so values are formatted and parsed in the local zone.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.S";
	/**
	 * addHeader refuses any header name that begins with this exact lowercase prefix.
	 */
	public static final String ATTACHMENT_PREFIX = "attachment_";
	/**
	 * Parsed with ErrorType.valueOf, so it must hold an exact constant name such as BUSINESS. It
	 * is not reserved, so replies copy it as a custom header.
	 */
	public static final String ERROR_TYPE = "errorType";
	/**
	 * Returned as raw text by getErrorCode. It passes the name checks, so replies copy it as a
	 * custom header.
	 */
	public static final String ERROR_CODE = "errorCode";
	/**
	 * Required only by BAM message validation. Replies copy it as a custom header.
	 */
	public static final String PROCESS_DEFINITION_ID = "processDefinitionId";
	/**
	 * Like the process definition id, it is required only by BAM validation and is copied into
	 * replies.
	 */
	public static final String PROCESS_INSTANCE_ID = "processInstanceId";

	/**
	 * Renvoie l'identifiant unique d'un message ESB
	 *
	 * @return l'identifiant
	 */
	public String getMessageId();

	/**
	 * Renvoie la date de création du message ESB
	 *
	 * @return la date de création
	 */
	public Date getMessageCreationDate();

	/**
	 * Renvoie la date d'envoi du message
	 *
	 * @return la date d'envoi du message ESB
	 */
	public Date getMessageSendDate();

	/**
	 * Renvoie la date de réception du message
	 *
	 * @return la date de réception du message ESB
	 */
	public Date getMessageReceiveDate();

	/**
	 * Renvoie l'id du client ESB a qui adresser le message
	 *
	 * @return
	 */
	public String getServiceDestination();

	/**
	 * Définit l'id du client ESB a qui adresser le message
	 *
	 * @param serviceDestination
	 */
	public void setServiceDestination(String serviceDestination);

	/**
	 * Renvoie l'id du client ESB auquel répondre
	 *
	 * @return
	 */
	public String getServiceReplyTo();

	/**
	 * Définit l'id du client ESB auquel répondre
	 *
	 * @param serviceReplyTo
	 */
	public void setServiceReplyTo(String serviceReplyTo);

	/**
	 * Renvoie l'utilisateur effectuant d'origine l'action métier
	 *
	 * @return
	 */
	public String getBusinessUser();

	/**
	 * Définit l'utilisateur effectuant d'origine l'action métier
	 *
	 * @param businessUser
	 */
	public void setBusinessUser(String businessUser);

	/**
	 * Renvoie l'identifiant unique de l'action métier (ou du flux complet)
	 * entrainant la production du message
	 *
	 * @return
	 */
	public String getBusinessId();

	/**
	 * Définit l'identifiant unique de l'action métier (ou du flux complet) entrainant la production du message
	 *
	 * @param businessId
	 */
	public void setBusinessId(String businessId);

	/**
	 * Renvoie l'identifiant unique du message précédent permettant de corréler la réponse et la requête
	 *
	 * @return
	 */
	public String getBusinessCorrelationId();

	/**
	 * Définit l'identifiant unique du message précédent permettant de corréler la réponse et la requête
	 *
	 * @param businessCorrelationId
	 */
	public void setBusinessCorrelationId(String businessCorrelationId);

	/**
	 * Renvoie la donnée métier sur le domaine d'appartenance
	 * @return le domaine
	 */
	public String getDomain();

	/**
	 * Renvoie l'application métier à l'origine
	 * @return l'application
	 */
	public String getApplication();

	/**
	 * Renvoie le contexte métier
	 * @return le contexte
	 */
	public String getContext();

	/**
	 * Définit le contexte métier de l'opération
	 * @param context le context métier
	 */
	public void setContext(String context);

	/**
	 * Définit l'opération sur la donnée
	 * @param operation l'opération sur la donnée
	 */
	public void setOperation(OperationType operation);

	/**
	 * Renvoie l'opération sur la donnée
	 * @return l'opération sur la donnée
	 */
	public OperationType getOperation();

	/**
	 * Definir l'id de la definition du process BPM
	 *
	 * @param processDefinitionId
	 */
	public void setProcessDefinitionId(String processDefinitionId);

	/**
	 * Returns the processDefinitionId header, or null when it is unset.
	 */
	public String getProcessDefinitionId();

	/**
	 * Definir l'id de l'instance du process BPM
	 *
	 * @param processInstanceId
	 */
	public void setProcessInstanceId(String processInstanceId);

	/**
	 * Returns the processInstanceId header, or null when it is unset.
	 */
	public String getProcessInstanceId();

	/**
	 * Renvoie le corps du message
	 *
	 * @return le corps du message
	 */
	public Source getBodyAsSource();

	/**
	 * Le corps du message en Document
	 *
	 * @return un document XML
	 * @throws Exception
	 */
	public Document getBodyAsDocument() throws Exception;

	/**
	 * Le corps du message en tableau de bytes
	 *
	 * @return un tableau de bytes codé en UTF-8
	 * @throws Exception
	 */
	public byte[] getBodyAsByteArray() throws Exception;

	/**
	 * Le corps du message en tableau de bytes
	 *
	 * @param encoding l'encoding souhaité
	 *
	 * @return un tableau de bytes codé suivant l'encoding passé en paramètre
	 * @throws Exception
	 */
	public byte[] getBodyAsByteArray(String encoding) throws Exception;

	/**
	 * Le corps du message en String
	 *
	 * @return une chaine de caractères codée en UTF-8
	 * @throws Exception
	 */
	public String getBodyAsString() throws Exception;

	/**
	 * Lecture du body en string
	 *
	 * @param encoding l'encoding souhaité
	 *
	 * @return une chaine de caractères codée suivant l'encoding passé en paramètre
	 * @throws Exception
	 */
	public String getBodyAsString(String encoding) throws Exception;

	/**
	 * @return le type de l'erreur, si le message est une réponse à une erreur de traitement, ou null sinon
	 * @throws Exception
	 */
	public ErrorType getErrorType() throws Exception;

	/**
	 * @return le code de l'erreur, si le message est une réponse à une erreur de traitement, ou null sinon
	 * @throws Exception
	 */
	public String getErrorCode() throws Exception;

	/**
	 * Copie le corps du message sur le flux de sortie donné.
	 * @param out le flux de sortie dans lequel le corps sera écrit
	 */
	public void bodyToOutputStream(OutputStream out) throws Exception;

	/**
	 * Copie le corps du message sur le flux de sortie donné.
	 * @param out le flux de sortie dans lequel le corps sera écrit
	 * @param encoding l'encoding souhaité
	 */
	public void bodyToOutputStream(OutputStream out, String encoding) throws Exception;

	/**
	 * Définir le corps du message
	 *
	 * @param body
	 */
	public void setBody(Source body) throws Exception;

	/**
	 * Définir le corps du message
	 *
	 * @param body
	 */
	public void setBody(InputStream body) throws Exception;

	/**
	 * Définir le corps du message
	 *
	 * @param body
	 */
	public void setBody(Document body)  throws Exception;

	/**
	 * Définir le corps du message
	 *
	 * @param body
	 */
	public void setBody(String body)  throws Exception;

	/**
	 * Obtenir la valeur correspondante au nom de l'entête
	 *
	 * @param key
	 * @return
	 */
	public String getHeader(String key);

	/**
	 * Renvoie la liste des noms d'entête
	 * @return une liste des noms d'entête
	 */
	public Set<String> getHeadersNames();

	/**
	 * Ajoute une entête au message
	 *
	 * @param key le nom de l'entête
	 * @param value la valeur de l'entête
	 *
	 * @throws Exception
	 */
	public void addHeader(String key, String value) throws Exception;

	/**
	 * Retire une entête au message
	 *
	 * @param key le nom de l'entête
	 */
	public void removeHeader(String key);

	/**
	 * Obtenir une pièce jointe
	 *
	 * @param key le nom de la pièce jointe
	 *
	 * @return un {@link EsbDataHandler}
	 */
	public EsbDataHandler getAttachment(String key);

	/**
	 * Obtenir une pièce jointe sous forme d'un flux d'entrée
	 *
	 * @param key le nom de la pièce jointe
	 *
	 * @return un flux d'entrée
	 */
	public InputStream getAttachmentAsStream(String key) throws Exception;

	/**
	 * Obtenir une pièce jointe sous forme binaire
	 *
	 * @param key le nom de la pièce jointe
	 *
	 * @return un tableau de bytes
	 */
	public byte[] getAttachmentAsByteArray(String key) throws IOException;

	/**
	 * Obtenir la référence d'une pièce jointe
	 *
	 * @param key le nom de la pièce jointe
	 *
	 * @return la référence unique du fichier
	 */
	public String getAttachmentRef(String key);

	/**
	 * Renvoie la liste des noms de pièces jointes
	 * @return une liste de noms de pièces jointes
	 */
	public Set<String> getAttachmentsNames();

	/**
	 * Ajouter une pièce jointe
	 *
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void addAttachment(String key, EsbDataHandler value) throws Exception;

	/**
	 * Ajouter une pièce jointe
	 *
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public void addAttachment(String key, InputStream data) throws Exception;

	/**
	 * Ajouter une pièce jointe
	 *
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public void addAttachment(String key, byte[] data) throws Exception;

	/**
	 * Ajouter une pièce jointe XML
	 *
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public void addXmlAttachment(String key, String data) throws Exception;

	/**
	 * Ajouter une pièce jointe XML
	 *
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public void addXmlAttachment(String key, Document data) throws Exception;

	/**
	 * Retire une pièce jointe au message
	 *
	 * @param key le nom de la pièce jointe
	 */
	public void removeAttachment(String key);

	/**
	 * Renvoie le message de l'erreur en cas d'exception
	 * @return le message de l'exception
	 */
	public String getExceptionMessage();

	/**
	 * Renvoie la trace de l'erreur en cas d'exception
	 * @return la trace de l'exception
	 */
	public String getExceptionTrace();

	/**
	 * Renvoie la liste de tous les headers valides
	 * @return les headers valides
	 */
	public Set<String> getCustomHeadersNames();
}
