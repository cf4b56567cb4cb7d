/*
 * Serves content from an EsbStore by reference. Nothing is fetched at construction; each
 * getDataHandler call asks the store for a new stream under ref and wraps it in a new DataHandler.
 */
package ch.vd.technical.esb.util;

import ch.vd.technical.esb.store.EsbStore;

import java.io.InputStream;

import javax.activation.DataHandler;

public class EsbStoreDataHandler implements EsbDataHandler {

	private String ref;
	private EsbStore store;

	public EsbStoreDataHandler(String ref, EsbStore store) {
		this.ref = ref;
		this.store = store;
	}

	@Override
	public DataHandler getDataHandler() {
		try {
			InputStream is = store.get(ref);
			return new DataHandler(new StreamDataSource(is));
		} catch (Exception e) {
			// Any failure from the store, or from building the data source, is rethrown unchecked,
			// so callers of getDataHandler see no checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getRef() {
		return ref;
	}
}
