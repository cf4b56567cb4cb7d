package ch.vd.technical.esb.util;

/**
 * Recherche d'une exception dans une chaîne de causes
 *
 */
public abstract class ExceptionFinderUtil {

	/**
	 * @param e l'exception de départ
	 * @param type le type recherché
	 * @return la première exception de la chaîne (e compris) du type donné, ou null
	 */
	public static <T extends Throwable> T findException(Throwable e, Class<T> type) {
		for (Throwable current = e; current != null; current = current.getCause()) {
			if (type.isInstance(current)) {
				return type.cast(current);
			}
		}
		return null;
	}
}
