/*
 * Extends the ESB message contract with BAM event headers. Event type, task definition id and task
 * instance id are each read and written as a plain string header under the keys declared here.
 */
package ch.vd.technical.esb;

/**
 * Interface d'un message ESB pour être envoyé sur le BAM
 *
 *
 */
public interface BamMessage extends EsbMessage {

	public static final String EVENT_TYPE = "eventType";
	public static final String TASK_DEFINITION_ID = "taskDefinitionId";
	public static final String TASK_INSTANCE_ID = "taskInstanceId";
	public static final String PARENT_PROCESS_INSTANCE_ID = "parentProcessInstanceId";

	public String getEventType();
	public void setEventType(String value);

	public String getTaskDefinitionId();
	public void setTaskDefinitionId(String value);

	public String getTaskInstanceId();
	public void setTaskInstanceId(String value);
}
