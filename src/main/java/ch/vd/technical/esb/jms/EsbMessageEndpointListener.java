/*
 * Receives JMS text messages and runs each through one outer transaction: unmarshal, answer and
 * drop test messages, reject duplicates, stamp the receive date, ack, then call the subclass's
 * onEsbMessage. Failures of onEsbMessage go to the error handler instead of being rethrown, so the
 * outer transaction still commits; failures elsewhere become RuntimeExceptions that roll it back
 * and reach the caller. decoupleTransaction chooses whether onEsbMessage shares the outer
 * transaction or gets its own REQUIRES_NEW one.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

public abstract class EsbMessageEndpointListener extends AbstractEsbMessageListener implements InitializingBean {

	/**
	 * Both handlers have defaults, so setting them is optional.
	 */
	private DuplicateHandler duplicateHandler = new DefaultDuplicateHandler();
	private ErrorHandler errorHandler = new DefaultErrorHandler();
	private PlatformTransactionManager transactionManager;
	private boolean decoupleTransaction = false;
	/**
	 * Default -1, Spring's TIMEOUT_DEFAULT, and null leaves the inner template's timeout
	 * untouched; it only reaches the inner transaction, which runs only when decoupleTransaction
	 * is true.
	 */
	private Integer timeout = TransactionDefinition.TIMEOUT_DEFAULT;

	public abstract void onEsbMessage(final EsbMessage esbMessage) throws EsbMessageException;

	@Override
	public final void onMessage(final Message message) {
		try {
			if (!(message instanceof TextMessage)) {
				throw new Exception("JMS Message must be a TextMessage");
			}
			final TextMessage tm = (TextMessage) message;
			// The outer transaction uses Spring's default definition with no timeout and wraps
			// unmarshaling, ack and error reporting.
			TransactionTemplate tt = new TransactionTemplate(transactionManager);

			tt.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {

					try {
						String origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
						EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, esbTemplate.getEsbStore());
						// The raw queue name is set before filterTestMessage, so a test reply goes
						// to TEST. followed by that name; it is resolved only after the duplicate
						// check.
						m.setServiceDestination(origineDestinationName);
						// A filtered test message has already been answered and is skipped with no
						// duplicate check and no ack.
						if (!filterTestMessage(m)) {
							if (!duplicateHandler.checkDuplicate(m)) {
								m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(m.getServiceDestination()));
								m.addHeaderInternal(EsbMessage.MESSAGE_RECEIVE_DATE, getCurrentDateAsString());
								if (!m.isInternal()) {
									// The ack is sent before onEsbMessage runs, so a message is
									// acked even when handling then fails.
									esbTemplate.ack(m, origineDestinationName);
								}
								EsbMessageException esbMessageException = null;
								try {
									// Built in both modes but executed only when
									// decoupleTransaction is true.
									TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(
											TransactionDefinition.PROPAGATION_REQUIRES_NEW));
									if (timeout != null) {
										transactionTemplate.setTimeout(timeout);
									}

									if (decoupleTransaction) {
										esbMessageException = (EsbMessageException) transactionTemplate.execute(new TransactionCallback() {
											public Object doInTransaction(TransactionStatus transactionStatus) {
												try {
													onEsbMessage(m);
													return null;
												}
												catch (Exception e) {
													// Only the inner transaction is rolled back; the
													// exception is returned rather than thrown, so the
													// outer transaction goes on to the error handler.
													transactionStatus.setRollbackOnly();
													if (e instanceof EsbMessageException) {
														return e;
													}
													else {
														return new EsbMessageException(e.getMessage(), e, ErrorType.UNKNOWN, null);
													}
												}
											}
										});
									}
									else {
										// Here onEsbMessage runs in the outer transaction; its
										// exception is caught below and not rethrown, so the outer
										// work commits unless the error handler throws.
										onEsbMessage(m);
									}
								}
								catch (Exception e) {
									// An EsbMessageException is kept as it is; any other exception
									// is reported as UNKNOWN.
									esbMessageException = e instanceof EsbMessageException ? (EsbMessageException) e : new EsbMessageException(e.getMessage(), e, ErrorType.UNKNOWN, null);
								}
								if (esbMessageException != null) {
									errorHandler.onError(m, esbMessageException);
								}
							}
							else {
								// Duplicates reach the error handler with ErrorType.DUPLICATE and
								// are neither acked nor passed to onEsbMessage.
								EsbMessageException esbMessageException = new EsbMessageException("duplicate message detected", null,
										ErrorType.DUPLICATE, null);
								errorHandler.onError(m, esbMessageException);
							}
						}
					}
					catch (Exception e) {
						// Wrapping in RuntimeException makes TransactionTemplate roll back the
						// outer transaction.
						throw new RuntimeException(e);
					}
				}
			});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setDuplicateHandler(DuplicateHandler duplicateHandler) {
		this.duplicateHandler = duplicateHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * Timeout de transaction en secondes
	 *
	 * @param timeout timeout de transaction en secondes. La valeur par défaut est -1.
	 */
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	/**
	 * Détermine si la méthode onEsbMessage est exécutée dans le contexte de la transaction démarré dans onMessage
	 * ou si elle doit s'exécuter dans une transaction à elle avec le mode de propagation REQUIRES_NEW.
	 *
	 * @param decoupleTransaction s'elle doit s'exécuter dans une transaction distincte. Par défaut false.
	 */
	public void setDecoupleTransaction(boolean decoupleTransaction) {
		this.decoupleTransaction = decoupleTransaction;
	}

	/**
	 * The store is checked on the template because onMessage unmarshals with it.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(transactionManager, "transactionManager is mandatory");
		Assert.notNull(esbTemplate, "esbSyncTemplate must be set, check for overriding method");
		Assert.notNull(esbTemplate.getEsbStore(), "esbStore must be set");
	}
}
