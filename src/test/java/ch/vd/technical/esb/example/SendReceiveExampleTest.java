/*
 * Runs SendReceiveExample.main with three words while System.out is captured as UTF-8. It then
 * checks that the joined greeting, the destination and the decoded attachment were printed. The
 * finally block restores the console stream even if main throws.
 */
package ch.vd.technical.esb.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SendReceiveExampleTest {

	@Test
	public void exampleSendsAndReceivesItsMessage() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SendReceiveExample.main(new String[] { "Salut", "le", "monde" });
		} finally {
			System.setOut(console);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("serviceDestination: example.queue"));
		assertTrue(text, text.contains("<greeting>Salut le monde</greeting>"));
		assertTrue(text, text.contains("attachment note:    attached to the greeting"));
	}
}
