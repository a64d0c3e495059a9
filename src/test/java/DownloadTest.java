import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The door to a map that is neither in the jar nor kept downloads it from the resource server. */
public class DownloadTest {
	@Test
	public void doorDownloadsKeepsAndOpensTheMap() throws Exception {
		HttpServer server = ResourceServer.start(0, new File("target/served"));
		try {
			Phone.start("http://127.0.0.1:" + server.getAddress().getPort());
			Phone.newGame();
			walkThroughTheDoor();
			Phone.idle();
			assertEquals("/m2.pak", Phone.game("lastMapName"));
			assertTrue((Integer) Phone.call(Phone.game("mainPak"), "indexOf", "/s2.m") >= 0);
			assertEquals(1, RecordStore.openRecordStore("PAK", false).getNumRecords());
			assertNotNull(Phone.call(Phone.type("ResourceBank"), "openStream", "/m2.pak"));
		} finally {
			server.stop(0);
		}
	}

	/** Steps from below onto the door at (14,2) and waits for the download screen. */
	static void walkThroughTheDoor() {
		Phone.go("014,3", ">u");
		Phone.hold(-1, 800);
		Phone.waitFor(() -> Phone.state() == 27, 5000);
		assertNotNull(Phone.game("msgText"));
	}
}
