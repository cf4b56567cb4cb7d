package ch.vd.technical.esb.jms;

/**
 * Classe de transformation du ServiceDestination donné par le client en serviceDestination de réponse attendu par le serveur
 *
 */
class ServiceDestinationHelper {

	/**
	 * Permet de déterminer la bonne serviceDestination d'un message en fonction du client
	 *
	 * @param serviceDestination
	 *            le service destination reçu à l'initialisation du message en jms
	 * @return le service destination sans le préfixe interne
	 */
	public static String resolveServiceDestination(final String serviceDestination) {

		// retire la première occurrence du préfixe interne
		int internalPrefixIndex = serviceDestination.indexOf(AbstractEsbJmsTemplate.INTERNAL_QUEUE_PREFIX);
		String resolvedServiceDestination = serviceDestination;
		if (internalPrefixIndex > -1) {
			resolvedServiceDestination = serviceDestination.substring(0, internalPrefixIndex) + serviceDestination.substring(internalPrefixIndex + AbstractEsbJmsTemplate.INTERNAL_QUEUE_PREFIX.length());
		}
		return resolvedServiceDestination;
	}

	/**
	 * Permet de déterminer la bonne serviceDestination d'un message en fonction du client.
	 *
	 * @param serviceDestination
	 *            le service destination reçu à l'initialisation de la requête
	 * @param isInternal
	 *            indique si chaque destination doit recevoir le préfixe interne
	 * @return le service destination calculé
	 */
	public static String computeServiceDestination(final String serviceDestination, final boolean isInternal) {

		String computedServiceDestination = serviceDestination;

		if (isInternal) {
			computedServiceDestination = computeServiceDestinationByPrefix(computedServiceDestination, AbstractEsbJmsTemplate.INTERNAL_QUEUE_PREFIX);
		}
		return computedServiceDestination;
	}

	private static String computeServiceDestinationByPrefix(final String serviceDestination, String prefix) {

		String computedServiceDestination = serviceDestination;

		String[] destinations = computedServiceDestination.split(",");
		computedServiceDestination = "";
		for (String destination : destinations) {
			if (computedServiceDestination.length() > 0) {
				computedServiceDestination += ",";
			}
			computedServiceDestination += prefix + destination;
		}
		return computedServiceDestination;
	}
}
