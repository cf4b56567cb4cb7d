/*
 * Checks RaftEsbStore and ZipRaftEsbStore against a local HTTP server, started on a free port
 * before each test and closed after it. store posts bytes under domain, context and application
 * and returns a reference URL. get reads the bytes back and refuses references on another host or
 * with another protocol. The zip store wraps the plain store: it writes a zip archive, and its get
 * returns the original bytes both for its own references and for unzipped ones.
 */
package ch.vd.technical.esb.store.raft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.vd.technical.esb.stubs.RaftStoreStub;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.StreamUtils;

public class RaftEsbStoreTest {

	private static final byte[] DATA = "attachment bytes".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RaftStoreStub raft = new RaftStoreStub();
	private RaftEsbStore store = new RaftEsbStore();

	@Before
	public void start() throws Exception {
		raft.start(0);
		store.setEndpoint(raft.getEndpoint());
	}

	@After
	public void stop() throws Exception {
		raft.close();
	}

	/**
	 * Passes only if get throws and the exception message begins with the expected text.
	 */
	private static void assertRefused(RaftEsbStore store, String reference, String message) {
		try {
			store.get(reference);
			fail("reference accepted: " + reference);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void storeGivesReferenceToSameBytes() throws Exception {
		String reference = store.store("dom", "ctx", "app", new ByteArrayInputStream(DATA));
		// The reference lies under the endpoint, followed by domain, context and application.
		assertTrue(reference, reference.startsWith(raft.getEndpoint() + "dom/ctx/app/"));
		assertArrayEquals(DATA, StreamUtils.copyToByteArray(store.get(reference)));

		// Same port and path, but another host, must be refused.
		assertRefused(store, "http://elsewhere.invalid:" + raft.getPort() + "/raft/x", "Reference does not belong to the Raft endpoint");
		assertRefused(store, "ftp://localhost/raft/x", "Unsupported reference protocol : ftp");

		// The server accepts POSTs only under /raft/, so this endpoint gets a 404, which store
		// must turn into an exception naming the status.
		store.setEndpoint(raft.getBaseUrl() + "/other");
		try {
			store.store("dom", "ctx", "app", new ByteArrayInputStream(DATA));
			fail("error status accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("RaftService error code : 404"));
		}
	}

	private void assertZipRoundTrip(ZipRaftEsbStore zip) throws Exception {
		zip.setStore(store);
		String reference = zip.store("dom", "ctx", "app", new ByteArrayInputStream(DATA));
		byte[] stored = StreamUtils.copyToByteArray(store.get(reference));
		// A zip archive starts with the bytes PK, so this shows the stored form is zipped.
		assertEquals("PK", new String(stored, 0, 2));
		assertArrayEquals(DATA, StreamUtils.copyToByteArray(zip.get(reference)));

		// Bytes the plain store wrote unzipped must also come back unchanged through the zip
		// store.
		String plain = store.store("dom", "ctx", "app", new ByteArrayInputStream(DATA));
		assertArrayEquals(DATA, StreamUtils.copyToByteArray(zip.get(plain)));
	}

	@Test
	public void zipStoreZipsInMemoryAndGivesOriginalBack() throws Exception {
		ZipRaftEsbStore zip = new ZipRaftEsbStore();
		// The two zip tests differ only in where the archive is built: in memory here, and in the
		// next test in a temporary folder that JUnit deletes after the test.
		zip.setInMemory(true);
		assertZipRoundTrip(zip);
	}

	@Test
	public void zipStoreZipsThroughTmpDirAndGivesOriginalBack() throws Exception {
		ZipRaftEsbStore zip = new ZipRaftEsbStore();
		zip.setTmpDir(tmp.getRoot().getPath());
		assertZipRoundTrip(zip);
	}
}
