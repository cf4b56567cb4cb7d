package ch.vd.technical.esb.store;

import java.io.InputStream;

/**
 * Permet de stocker des données binaires comme les attachements.
 * 
 */
public interface EsbStore {

	/**
	 * Retourne un flux de données identifié pas la référence passé en paramètre.
	 * 
	 * @param reference Référence vers l'emplacement où sont stocké les données.
	 * @return {@link InputStream} sur les données.
	 * @throws Exception
	 */
	public InputStream get(String reference) throws Exception;

	/**
	 * Enregistre les données fournis par le {@link InputStream}.
	 * 
	 * @param domain
	 * @param context
	 * @param application
	 * @param in
	 * @return la référence vers les données stockées
	 * @throws Exception
	 */
	public String store(String domain, String context, String application, InputStream in)
			throws Exception;
}
