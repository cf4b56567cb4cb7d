/*
 * Serialises the message body, read through a CamelEsbMessageAdapter as a DOM node, into bytes in
 * the configured encoding. Those bytes are stored as a named attachment, and the body is then
 * emptied. The attachment name defaults to "data" and the encoding to UTF-8; both can be changed
 * through the setters.
 */
package ch.vd.technical.esb.camel;

import ch.vd.technical.esb.store.EsbStore;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class MoveBodyToAttachmentProcessor implements Processor {

	private EsbStore esbStore;
	private String attachmentName = "data";
	private String encoding = "UTF-8";
	
	public void process(Exchange exchange) throws Exception {
		
		CamelEsbMessageAdapter in = new CamelEsbMessageAdapter(exchange.getIn(), esbStore);

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		// A transformer with no stylesheet copies the DOM tree unchanged, writing it out as XML
		// text in the chosen encoding.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.transform(new DOMSource(in.getBody()),
				new StreamResult(bOut));
		
		// The attachment is added before the body is emptied, because the body is the source of
		// its bytes.
		in.addAttachment(attachmentName, bOut.toByteArray());
		in.setBodyEmpty();
	}

	/**
	 * @param esbStore the esbStore to set
	 */
	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	/**
	 * @param attachmentName the attachmentName to set
	 */
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	

}
