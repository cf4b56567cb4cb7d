package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.util.ExceptionFinderUtil;
import ch.vd.technical.esb.util.SqlExceptionUtils;

import java.net.ConnectException;
import java.util.Collection;

public abstract class ServiceUnavailableErrorHandler implements ErrorHandler {

	private Collection<Class<? extends Throwable>> unavailableExceptions;

	@Override
	public final void onError(EsbMessage esbMessage, EsbMessageException e) throws Exception {

		boolean serviceUnavailable = false;

		if (SqlExceptionUtils.isTemporaryUnavailable(e)) {
			// une indisponibilité suite à un problème de DB
			serviceUnavailable = true;
		} else if (ExceptionFinderUtil.findException(e, ConnectException.class) != null) {
			// une indisponibilité suite à un problème de connection
			serviceUnavailable = true;
		} else if (unavailableExceptions != null) {
			for (Class<? extends Throwable> unavailableException : unavailableExceptions) {
				if (ExceptionFinderUtil.findException(e, unavailableException) != null) {
					serviceUnavailable = true;
					break;
				}
			}
		}

		onError(esbMessage, e, serviceUnavailable);
	}

	/**
	 * Implémenter cette méthode pour traiter le message.
	 *
	 * @param e
	 *            exception reçue
	 * @param serviceUnavailable
	 *            détermine si le message doit être traité de façon spéciale dans les cas scénarios où le service distant n'est plus disponible
	 * @throws Exception
	 */
	public abstract void onError(EsbMessage esbMessage, EsbMessageException e, boolean serviceUnavailable) throws Exception;

	/**
	 * Si non vide, détermine les exceptions qui signalent l'indisponibilité d'un autre service.
	 *
	 * @param unavailableExceptions une collection de classes d'exception
	 */
	public void setOthersServicesUnavailableExceptions(Collection<Class<? extends Throwable>> unavailableExceptions) {
		this.unavailableExceptions = unavailableExceptions;
	}
}
