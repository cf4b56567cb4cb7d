package ch.vd.technical.esb.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Conversions JAXP du corps XML d'un message ESB
 *
 */
public class SourceTransformer {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private final TransformerFactory transformerFactory = TransformerFactory.newInstance();

	/**
	 * @return un DOMSource relisible, sur une copie du document source
	 */
	public DOMSource toDOMSource(Source source) throws TransformerException {
		return new DOMSource(toDOMDocument(source));
	}

	/**
	 * @return un nouveau document contenant la source
	 */
	public Document toDOMDocument(Source source) throws TransformerException {
		DOMResult result = new DOMResult();
		toResult(source, result, DEFAULT_ENCODING);
		return (Document) result.getNode();
	}

	/**
	 * @return la source sérialisée avec sa déclaration XML, en UTF-8
	 */
	public String toString(Source source) throws TransformerException {
		StringWriter buffer = new StringWriter();
		toResult(source, new StreamResult(buffer), DEFAULT_ENCODING);
		return buffer.toString();
	}

	/**
	 * @return un flux sur la source sérialisée en UTF-8
	 */
	public InputStream toInputStream(Source source) throws TransformerException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		toResult(source, new StreamResult(buffer), DEFAULT_ENCODING);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	/**
	 * Copie la source dans le résultat, sérialisée dans l'encoding donné
	 */
	public void toResult(Source source, Result result, String encoding) throws TransformerException {
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.transform(source, result);
	}
}
