package ch.vd.technical.esb.util;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * Source XML sur une chaîne de caractères, lisible autant de fois que nécessaire : chaque lecture
 * reçoit un nouveau Reader.
 *
 */
public class StringSource extends StreamSource {

	private final String text;

	public StringSource(String text) {
		this.text = text;
	}

	@Override
	public Reader getReader() {
		return new StringReader(text);
	}
}
