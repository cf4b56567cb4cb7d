/*
 * Builds a message with the four mandatory headers set and the body <request>businessId</request>.
 * The JMS and HTTP tests rely on that body to recognize a message on the other side.
 */
package ch.vd.technical.esb;

/**
 * Messages that pass validation, for the tests.
 */
public final class TestMessages {

	private TestMessages() {
	}

	public static EsbMessage valid(String destination, String businessId) throws Exception {
		EsbMessage m = EsbMessageFactory.createMessage();
		m.setServiceDestination(destination);
		m.setBusinessUser("user");
		m.setBusinessId(businessId);
		m.setContext("ctx");
		m.setBody("<request>" + businessId + "</request>");
		return m;
	}
}
