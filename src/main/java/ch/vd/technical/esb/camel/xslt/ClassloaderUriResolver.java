/*
 * Resolves XSLT includes and imports by loading href as a resource from this class's class loader.
 * Base is ignored, so every href is read relative to the classpath root, not to the including
 * stylesheet.
 */
package ch.vd.technical.esb.camel.xslt;

import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * {@link URIResolver} chargeant la resource via le classLoader.
 * 
 */
public class ClassloaderUriResolver implements URIResolver {

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		if (href == null)
			throw new TransformerException("href cannot be null");

		InputStream stream = getClass().getClassLoader().getResourceAsStream(href);
		// A missing resource raises an exception instead of returning null, so the transformation
		// fails at that point.
		if (stream == null) {
			throw new TransformerException("href '" + href + "' not found on the classpath");
		}
		return new StreamSource(stream);

	}
}
