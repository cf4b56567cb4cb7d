package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.store.raft.RaftEsbStore;
import ch.vd.technical.esb.stubs.RaftStoreStub;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * An embedded ActiveMQ broker (vm://, non-persistent, no JMX) and the Raft stand-in, new for each test.
 */
public abstract class JmsTestSupport {

	protected static final long TIMEOUT = 5000;
	protected static final long SHORT_TIMEOUT = 500;

	private BrokerService broker;
	private final RaftStoreStub raft = new RaftStoreStub();
	private final List<DefaultMessageListenerContainer> containers = new ArrayList<DefaultMessageListenerContainer>();
	protected final RaftEsbStore store = new RaftEsbStore();
	protected ActiveMQConnectionFactory connectionFactory;
	protected JmsTransactionManager transactionManager;

	@Before
	public void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("esb");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(brokerPlugins());
		broker.start();
		connectionFactory = new ActiveMQConnectionFactory("vm://esb?create=false");
		transactionManager = new JmsTransactionManager(connectionFactory);
		raft.start(0);
		store.setEndpoint(raft.getEndpoint());
	}

	/** The plugins the broker starts with: none, unless a test class needs one. */
	protected BrokerPlugin[] brokerPlugins() {
		return new BrokerPlugin[0];
	}

	@After
	public void stopBroker() throws Exception {
		for (DefaultMessageListenerContainer container : containers) {
			container.destroy();
		}
		broker.stop();
		broker.waitUntilStopped();
		raft.close();
	}

	protected EsbJmsTemplate template() {
		EsbJmsTemplate template = new EsbJmsTemplate(connectionFactory, store);
		template.setDomain("dom");
		template.setApplication("app");
		template.setReceiveTimeout(TIMEOUT);
		return template;
	}

	/** The JMS message on the queue, read without the library, or null after the given time. */
	protected Message receiveRaw(String queue, String selector, long timeout) {
		JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
		jmsTemplate.setReceiveTimeout(timeout);
		return jmsTemplate.receiveSelected(queue, selector);
	}

	/** A started Spring container on the queue, with the JmsTransactionManager, as a Spring context would set it up. */
	protected void listen(String queue, MessageListener listener) {
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		container.setTransactionManager(transactionManager);
		container.setDestinationName(queue);
		container.setMessageListener(listener);
		container.afterPropertiesSet();
		container.start();
		containers.add(container);
	}
}
