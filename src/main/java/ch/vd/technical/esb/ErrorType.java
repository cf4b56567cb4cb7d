/*
 * Classifies a failed call, and is read back from the errorType header by exact name.
 */
package ch.vd.technical.esb;

/**
 * Type d'une erreur dans le contexte d'un retour d'appel
 *
 *
 */
public enum ErrorType {
	TECHNICAL,
	BUSINESS,
	DUPLICATE,
	UNKNOWN
}
