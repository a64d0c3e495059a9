import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen, and the pak reader and text wrapping rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
	}

	/** Splash, title with music, and a first run writes the "ST" record. */
	@Test
	public void a_start() throws Exception {
		assertNotNull(Phone.game("titleImage"));
		assertNotNull(Phone.game("backgroundImage"));
		Phone.waitFor(() -> Phone.game("bgmPlayer") != null && Phone.num("bgmPlayer.player.state") == 400, 3000);
		assertArrayEquals(new byte[] {1, 1}, RecordStore.openRecordStore("ST", false).getRecord(1));
	}

	/** Any key opens the five entries, up and down move, -7 closes. */
	@Test
	public void b_titleMenu() {
		Phone.press(48);
		Phone.waitFor(() -> Phone.state() == 104, 2000);
		assertEquals(5, ((String[]) Phone.game("mainMenu.items")).length);
		Phone.press(-2, -2);
		assertEquals(2, Phone.num("menuSelection"));
		Phone.press(-1);
		assertEquals(1, Phone.num("menuSelection"));
		Phone.press(-7);
		assertEquals(101, Phone.state());
	}

	/** Help scrolls and confirm goes back; about closes with -7. */
	@Test
	public void c_helpAndAbout() {
		Phone.press(48, -2, -2, -5);
		assertEquals(102, Phone.state());
		assertTrue(((String[]) Phone.game("storyDialog.items")).length > 8);
		Phone.press(-2, -2);
		assertEquals(2, Phone.num("storyDialog.top"));
		Phone.press(-5);
		assertEquals(104, Phone.state());
		Phone.press(-2, -5);
		assertEquals(102, Phone.state());
		Phone.press(-7);
		assertEquals(104, Phone.state());
	}

	/** '*' on the title menu installs every pak kept in "PAK" where openStream finds it. */
	@Test
	public void d_installKeptPaks() throws Exception {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(record);
		out.writeUTF("/kept.pak");
		out.write(Files.readAllBytes(Paths.get("target/served/m2.pak")));
		RecordStore kept = RecordStore.openRecordStore("PAK", true);
		kept.addRecord(record.toByteArray(), 0, record.size());
		assertNull(Phone.call(Phone.type("ResourceBank"), "openStream", "/kept.pak"));
		Phone.press(42);
		assertNotNull(Phone.call(Phone.type("ResourceBank"), "openStream", "/kept.pak"));
	}

	/** Hiding the canvas stops the music, showing it starts it again. */
	@Test
	public void e_pause() {
		Display display = Display.getDisplay(Phone.midlet);
		display.setCurrent(new Form("pause"));
		Phone.waitFor(() -> Phone.num("bgmPlayer.player.state") == 300, 3000);
		display.setCurrent((javax.microedition.lcdui.Displayable) Phone.canvas);
		Phone.waitFor(() -> Phone.num("bgmPlayer.player.state") == 400, 3000);
	}

	/** The last entry ends the MIDlet and releases the music. */
	@Test
	public void f_exit() throws Exception {
		Object player = Phone.game("bgmPlayer.player");
		while (Phone.num("menuSelection") != 4) {
			Phone.press(-2);
		}
		Phone.press(-5);
		Phone.waitFor(() -> Phone.get(Phone.midlet.getClass(), "instance") == null, 3000);
		assertNull(Phone.game("bgmPlayer"));
		assertEquals(0, Phone.get(player, "state"));
	}

	/**
	 * Pak reader: index names with the leading '/', the last one without its '\r', running offsets,
	 * text after the BOM, misses; read from a stream that hands its bytes over in two parts.
	 */
	@Test
	public void pakReader() throws Exception {
		byte[] text = "\ufeffhello\r\n".getBytes("UTF-8");
		byte[] pak = pak(new String[] {"a.s", "b.i"}, new byte[][] {text, {1, 2, 3}});
		Object bank = Phone.type("ResourceBank").getConstructor().newInstance();
		Phone.call(bank, "load", new SequenceInputStream(new ByteArrayInputStream(pak, 0, 20),
				new ByteArrayInputStream(pak, 20, pak.length - 20)));
		assertEquals(0, Phone.call(bank, "indexOf", "/a.s"));
		assertEquals(1, Phone.call(bank, "indexOf", "/b.i"));
		assertEquals(-1, Phone.call(bank, "indexOf", "/c.i"));
		assertEquals(-1, Phone.call(bank, "indexOf", "a.s"));
		assertEquals(text.length, ((int[]) Phone.get(bank, "offsets"))[1]);
		assertEquals("hello", ((String) Phone.call(bank, "getTextByName", "/a.s")).trim());
		assertNull(Phone.call(bank, "getImage", "/b.i"));
		assertNull(Phone.call(Phone.type("ResourceBank"), "openStream", "/none.pak"));
		assertNotNull(Phone.call(Phone.type("ResourceBank"), "openStream", "/co.pak"));
	}

	/** Text wrapping: breaks at '\n' and before the limit; empty text gives no line. */
	@Test
	public void wrapText() {
		Class<?> canvas = Phone.canvas.getClass();
		assertArrayEquals(new String[] {"ab", "cd"}, (String[]) Phone.call(canvas, "wrapText", "ab\ncd", 100));
		assertEquals(0, ((String[]) Phone.call(canvas, "wrapText", "", 100)).length);
		String[] lines = (String[]) Phone.call(canvas, "wrapText", "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341", 40);
		assertTrue(lines.length > 1);
		for (String line : lines) {
			assertTrue((Integer) Phone.call(canvas, "measureText", line) < 40);
		}
		assertEquals(10, String.join("", lines).length());
	}

	private static byte[] pak(String[] names, byte[][] entries) throws Exception {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < names.length; i++) {
			// A '\r' ends each name but the last, which ends the index.
			if (i > 0) {
				index.write('\r');
			}
			new DataOutputStream(index).writeInt(entries[i].length);
			index.write(names[i].getBytes("US-ASCII"));
			data.write(entries[i]);
		}
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pak);
		out.writeInt(12 + index.size() + data.size());
		out.writeInt(index.size());
		out.writeInt(names.length);
		index.writeTo(out);
		data.writeTo(out);
		return pak.toByteArray();
	}
}
