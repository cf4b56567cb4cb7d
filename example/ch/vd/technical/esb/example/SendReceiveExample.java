/*
 * Runs one round trip of an ESB message through an embedded, non-persistent ActiveMQ broker. It
 * starts the broker and a RaftStoreStub, points a RaftEsbStore at the stub's endpoint, and builds
 * an EsbJmsTemplate on both. It then sends a message with a greeting body and one attachment,
 * receives it from the same queue and prints its fields. The broker and the stub are started
 * before the template is built, and the finally block stops both even when sending or receiving
 * throws.
 */
package ch.vd.technical.esb.example;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.jms.EsbJmsTemplate;
import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.stubs.RaftStoreStub;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Sends a message with an XML body and an attachment through EsbJmsTemplate, on an embedded
 * ActiveMQ broker with the Raft stand-in as attachment store, and receives it back.
 *
 * Usage: mvn -B -q test-compile exec:java -Dexec.args="text of the body"
 */
public class SendReceiveExample {

	public static void main(String[] args) throws Exception {
		// All arguments are joined with single spaces, so "Salut", "le", "monde" become "Salut le
		// monde". With no argument the default greeting is used.
		String text = args.length > 0 ? String.join(" ", args) : "Bonjour ESB";

		BrokerService broker = new BrokerService();
		broker.setBrokerName("example");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		RaftStoreStub raft = new RaftStoreStub();
		// The store reads its address from getEndpoint after start(0), instead of assuming a fixed
		// one.
		raft.start(0);
		try {
			RaftEsbStore store = new RaftEsbStore();
			store.setEndpoint(raft.getEndpoint());
			// With create=false, the vm URL attaches to the broker named "example" started above
			// rather than creating a new one, so this name must match setBrokerName.
			EsbJmsTemplate template = new EsbJmsTemplate(new ActiveMQConnectionFactory("vm://example?create=false"), store);
			template.setDomain("example");
			template.setApplication("send-receive");
			// receive waits at most 5000 ms; if nothing arrives, receive returns null, as the
			// template test checks.
			template.setReceiveTimeout(5000);

			EsbMessage message = EsbMessageFactory.createMessage();
			message.setServiceDestination("example.queue");
			message.setBusinessUser("example-user");
			message.setBusinessId("example-1");
			message.setContext("demo");
			message.setBody("<greeting>" + text + "</greeting>");
			// The attachment is stored as UTF-8 bytes, and the last print decodes it with the same
			// charset.
			message.addAttachment("note", "attached to the greeting".getBytes("UTF-8"));
			template.send(message);

			EsbMessage received = template.receive("example.queue");
			System.out.println("messageId:          " + received.getMessageId());
			System.out.println("businessId:         " + received.getBusinessId());
			System.out.println("serviceDestination: " + received.getServiceDestination());
			System.out.println("body:               " + received.getBodyAsString());
			System.out.println("attachment note:    " + new String(received.getAttachmentAsByteArray("note"), "UTF-8"));
		} finally {
			raft.close();
			broker.stop();
		}
	}
}
