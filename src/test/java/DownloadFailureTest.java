import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the resource server down the download screen says so. */
public class DownloadFailureTest {
	@Test
	public void serverDownIsShown() throws Exception {
		Phone.start("http://127.0.0.1:9");
		Phone.newGame();
		DownloadTest.walkThroughTheDoor();
		Phone.waitFor(() -> ((String) Phone.game("msgText")).startsWith("\u4e0b\u8f7d\u5931\u8d25"), 5000);
		Phone.sleep(300);
		assertEquals(27, Phone.state());
		assertEquals("/m1.pak", Phone.game("lastMapName"));
	}
}
