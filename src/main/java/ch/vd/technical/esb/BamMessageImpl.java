/*
 * Stores the BAM fields as ordinary string headers of the base message, so a setter given null
 * removes the header. Validation first requires the BAM headers, then runs the base message
 * checks.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implémentation d'un message ESB pour le BAM
 *
 * Classe interne à la librairie.
 *
 *
 */
public class BamMessageImpl extends EsbMessageImpl implements BamMessage {

	/**
	 * The task instance id is not required here. The two process ids come from the base interface,
	 * but only this validation makes them mandatory.
	 */
	private static final String[] BAM_MANDATORY_FIELDS = new String[] { EVENT_TYPE, PROCESS_DEFINITION_ID, PROCESS_INSTANCE_ID, TASK_DEFINITION_ID };

	public BamMessageImpl() {
		super();
	}

	@Override
	public String getEventType() {
		return getHeader(EVENT_TYPE);
	}

	@Override
	public void setEventType(String value) {
		addHeaderInternal(EVENT_TYPE, value);
	}

	@Override
	public String getTaskDefinitionId() {
		return getHeader(TASK_DEFINITION_ID);
	}

	@Override
	public void setTaskDefinitionId(String value) {
		addHeaderInternal(TASK_DEFINITION_ID, value);
	}

	@Override
	public String getTaskInstanceId() {
		return getHeader(TASK_INSTANCE_ID);
	}

	@Override
	public void setTaskInstanceId(String value) {
		addHeaderInternal(TASK_INSTANCE_ID, value);
	}

	@Override
	public void validate() throws ESBValidationException {
		List<String> messages = new ArrayList<String>();
		for (String field : BAM_MANDATORY_FIELDS) {
			if (getHeader(field) == null) {
				messages.add(field + " is mandatory");
			}
		}
		// This throws before super.validate runs, so a message that lacks BAM headers reports only
		// those, not its base-message errors as well.
		if (messages.size() != 0) {
			throw new ESBValidationException("BamMessage validation error : " + Arrays.toString(messages.toArray()));
		}
		super.validate();
	}
}
