/*
 * Builds its DataHandler at construction from one of four sources: a URL string, a DataSource, a
 * URL or an InputStream. setDataHandler can replace it later. Only the String constructor sets
 * ref, so getRef returns null for the other three.
 */
package ch.vd.technical.esb.util;

import java.io.InputStream;
import java.net.URL;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbUrlDataHandler implements EsbDataHandler {

	private static final Logger log = LoggerFactory.getLogger(EsbUrlDataHandler.class);

	private DataHandler dataHandler;
	private String ref;

	public EsbUrlDataHandler(String ref) {
		this.ref = ref;

		try {
			// Only this constructor sets ref, so it is the only one where getRef returns a value.
			dataHandler = new DataHandler(new URL(ref));
		}
		catch (Exception e) {
			// A malformed URL string is only logged. The object is still created, with dataHandler
			// left null until setDataHandler is called.
			log.error(e.getMessage(), e);
		}
	}

	public EsbUrlDataHandler(DataSource dataSource){
		dataHandler = new DataHandler(dataSource);
	}

	public EsbUrlDataHandler(URL url){
		dataHandler = new DataHandler(url);
	}

	public EsbUrlDataHandler(InputStream in){
		// The stream is handed on inside a StreamDataSource through the DataSource constructor, so
		// ref stays null here too.
		this(new StreamDataSource(in));
	}

	@Override
	public DataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(DataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	@Override
	public String getRef() {
		return ref;
	}

}
